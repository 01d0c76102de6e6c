/*
 * Serves the job status page and a control call for one search job. Both read the search processor
 * from the front controller's "SEARCH_PROCESSOR" attribute. getModel lists the job names for the
 * page. processControlCall looks up the job named by the "job" parameter, reports its counters and
 * status, then applies the optional "cmd" parameter to it.
 */
package miravik.vc;

import miravik.m.SearchJob;
import miravik.m.SearchProcessor;
import miravik.u.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Control and view class for status of scheduled jobs
 * 
 * Lists the names of the jobs known to the search processor and handles
 * the job control commands (stop, resume, pause, discard).
 */

public class Jobsv extends Base
{
    
    protected String getViewName()
    {
        return "jobsv.html";
    }
    
    protected Map getModel()
    {
        Map data = new HashMap<String, Object>();

        SearchProcessor sp = (SearchProcessor)frontController.getAttribute("SEARCH_PROCESSOR");
        if(sp==null)
        {
            // The message map is returned in place of the model, so the page then gets no "job"
            // entry.
            return logger.createMessage(null, "No search processor configured", 
                                        "erroralert", getResource());
        }
        
        data.put("job", sp.getJobNames());              
        return data;
    }
  
    /**
     * @param jobid -- the id of the job
     * @return A readable label for the job, built from the time part of its id
     */
   
    public static String toLabel(String jobid)
    {
    	// The part before the first '-' is read as a count of 100 ms units, turned into
    	// milliseconds and shown as a time of day in the default time zone. The suffix keeps its
    	// '-': "12345-7" gives 1234500 ms, 00:20:34 in UTC, so "Job: 00:20:34 -7". A non-numeric
    	// prefix throws NumberFormatException.
    	int p = jobid.indexOf('-');
    	if(p<0)
    	{
    		return jobid;
    	}
    	
    	long ms = Long.parseLong(jobid.substring(0, p))*100L;
    	return String.format("Job: %1$tH:%1$tM:%1$tS %2$s", ms, jobid.substring(p)); 	
    }
    
    public Map processControlCall()
    {
        Map data = new HashMap<String, Object>();

        SearchProcessor sp = (SearchProcessor)frontController.getAttribute("SEARCH_PROCESSOR");        
        // The counters start at zero so that the error replies below still carry every key.
        data.put("total", 0);
        data.put("processed",0);
        data.put("broken",0);
        data.put("found",0);        
      
        if(sp==null)
        {
            return logger.createMessage(data, "int_err_nosp", "erroralert", getResource());
        }

        SearchJob job = sp.getJob( getStringParameterValue("job", "unknown", 0));
        if(job==null)
        {
            return logger.createMessage(data, "int_err_nojob", "erroralert", getResource());            
        }
        data.put("erroralert", job.getStatus());
        
        data.put("total", job.getEngine().getQuerySize());
        data.put("processed", job.getProcessed().size());
        data.put("broken", job.getBroken().size());
        data.put("found", job.getResult().size());
        
        // The counts are read before the command runs, so they show the state before it. An
        // unknown command is ignored, and only the counts are returned.
        String cmd = getStringParameterValue("cmd", null, 0);
        if(cmd != null)
        {
            if("stop".equals(cmd))
            {
                job.cancel();
            }
            else if(cmd.equals("resume"))
            {
                job.resume();
            }
            else if (cmd.equals("pause"))
            {
                job.pause();
            }
            else if (cmd.equals("discard"))
            {
                // Cancelling first stops the job before the processor drops it under the same id.
                job.cancel();
                sp.discard(getStringParameterValue("job", "unknown", 0));
            }
        }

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
    
    protected Map doControl()
    {
        return null;
    }

    public String getControlViewName()
    {
        return "control.json";
    }
}
