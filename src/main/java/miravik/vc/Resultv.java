/*
 * Shows the result page for one search job. It finds the job named by the "job" parameter in the
 * search processor and passes its result list, its engine's style and a title to the view.
 */
package miravik.vc;

import miravik.m.SearchJob;
import miravik.m.SearchProcessor;
import miravik.u.logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result page view/control.
 */

public class Resultv extends Base
{
    protected String getViewName()
    {
        return "resultv.html";
    }
    
    protected Map getModel()
    {
        Map data = new HashMap<String, Object>();

        SearchProcessor sp = (SearchProcessor)frontController.getAttribute("SEARCH_PROCESSOR");
        if(sp==null)
        {
            // Both lookup failures return only a message map, so the page then has no result,
            // style or title.
            return logger.createMessage(null, "No search processor configured", 
                                        "erroralert", getResource());
        }
       
        String jobId = getStringParameterValue("job", "unknown", 0);
        SearchJob job = sp.getJob(jobId);
        if(job==null)
        {
            return logger.createMessage(null, "Invalid search job id", 
                                        "erroralert", getResource());
        }
    
        List result = job.getResult();
        // A null result list leaves the "result" key out rather than setting it to null. The title
        // uses the job's string form.
        if(result!=null)
        {
            data.put("result", result);
        }

        data.put("style", job.getEngine().getStyle());
        data.put("title", "Result for "+job);
               
        return data;
    }
    
    protected String getSubmitPage()
    {
        return null;
    }

    protected String getUnauthorizedPage()
    {
        return null;
    }

    public boolean isPublic()
    {
        return true;
    }

    @Override
    protected Map doControl()
    {
        return null;
    }
}
