/*
 * Runs the search query page. getModel offers the configured engine names from the
 * "SEARCH_ENGINES" map, and doControl builds a SearchJob for the chosen engine and hands it to the
 * "SEARCH_PROCESSOR". The template field carries the outcome of those methods to getViewName, so
 * the view depends on which one ran last and how it ended. A settings call returns the chosen
 * engine's custom settings HTML.
 */
package miravik.vc;

import miravik.i.SearchEngineAdapter;
import miravik.m.SearchJob;
import miravik.m.SearchProcessor;
import miravik.u.SearchException;
import miravik.u.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Database search view/control page: basic engine invocation  
 */
public class Queryvc extends Base
{
    public static final String ENGINE_NAME_V = "sengine";
    
	private static final long serialVersionUID = 5638291365530194831L;

    /**
     * Holds the id the processor returned for the last job added by doControl.
     */
    protected String jobId;
    
    private String template;

    protected String getSubmitPage()
    {
        return "Jobsv";
    }

    @Override
    protected Map getModel()
    {
        template = "qpage.html";
        Map data = new HashMap<String, Object>(10);
        
        Map engines = (Map)frontController.getAttribute("SEARCH_ENGINES");
        if(engines!=null)
        {
            data.put(ENGINE_NAME_V, engines.keySet());
        }
        
        data.put("version", "1.21");
        
        return data;
    }

    @Override
    protected Map doControl()
    {
        // Set before any check so that every early return below shows the error page. Only a job
        // that is fully added switches back to the query page.
        template = "error.html";
        Map data = null;
        Map engines = (Map)frontController.getAttribute("SEARCH_ENGINES");
        if(engines==null)
        {
            return logger.createMessage(data, "No search engine configured", 
                                        "erroralert", getResource());
        }
       
        String engineName = getStringParameterValue(ENGINE_NAME_V, null, 0);
        // An unknown or absent engine name yields a null adapter, which is still passed to
        // job.init.
        SearchEngineAdapter adapter =(SearchEngineAdapter) engines.get(engineName);
        
        SearchJob job = new SearchJob();
        try
        {
            job.init(this, adapter);
        }
        catch (SearchException e)
        {
            return logger.createMessage(data, ""+e, 
                                        "erroralert", getResource());
        }

        SearchProcessor sp = (SearchProcessor)frontController.getAttribute("SEARCH_PROCESSOR");
        if(sp==null)
        {
            return logger.createMessage(data, "No search processor configured", 
                                        "erroralert", getResource());
        }

        jobId = sp.add(job);
        
        template = "qpage.html";
        
        return null;
    }
    protected String getViewName()
    {
        return template;
    }

    @Override
    protected String getUnauthorizedPage()
    {
        return null;
    }
    
    public Map produceProxySettingsData()
    {
        // These are JVM-wide system properties, so the proxy settings affect every HTTP connection
        // the process opens afterwards, not only this request.
        System.setProperty("proxySet", "true" ); 
        System.setProperty("http.proxyHost", "xxx" ); 
        System.setProperty("http.proxyPort", "xxx" );
        System.setProperty("http.proxyUser", "xxx");
        System.setProperty("http.proxyPassword", "xxx");
        return null;
    }

    public boolean isPublic()
    {
        return true;
    }
    
   public String  processupdateSettingsCall()
   {
       Map engines = (Map)frontController.getAttribute("SEARCH_ENGINES");
       if(engines!=null)
       {
           System.err.println("adapters found");
           SearchEngineAdapter adapter =(SearchEngineAdapter) engines.get(getStringParameterValue(ENGINE_NAME_V, null, 0));
           if(adapter!=null)
           {
               System.err.println("adapters found "+adapter+"=="+adapter.getCustomSettingsHTML());
           }
           
           if(adapter!=null)
           {
               // Returns the chosen engine's settings HTML, or an empty string when no engines are
               // configured or the name matches none.
               return adapter.getCustomSettingsHTML();
           }
       }

       return "";
   }
}
