/*
 * Builds demonstration data for a template: table rows sharing one column set, a form field list
 * whose entries carry a Simple helper, and a fixed vote list; doControl renders the same data. Two
 * calls keep a short history of viewed numbers in a colon-separated cookie. processviewNumberCall
 * appends to it, and processretrieveNumberCall returns its parts through a JSON view.
 */
package miravik.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * Demonstrate various "hello world" style examples of how
 * to create Web pages
 */

public class Test extends Base
{   
    /**
     * Each pair builds its own "id" and "name" columns, so these entries share no column set with
     * the table rows.
     */
    private static final DataPair[] VOTES = {new DataPair(1, "wolf"), new DataPair(2,"bunny"), 
        new DataPair(3,"fox"), new DataPair(4,"cat"), new DataPair(5,"dog"), new DataPair(6,"tree"),
        new DataPair(7, "Kira") };

    private static final String COOKIE_HISTORY = "VIEW_HISTORY"; 
    
    @Override
    protected Map getModel()
    {
        Map data = new HashMap<String, Object>();

        req.setAttribute("fela","Lena");
        
        // Rows built from this object share its column set, so every column must be created here
        // before any updateEntry on a row.
        DataObject columns = new DataObject(null);
        columns.createEntry("name");
        columns.createEntry("age");
        columns.createEntry("hair");
        columns.createEntry("legs");
        
        List datarows = new ArrayList<Object>();
        DataObject d = new DataObject(columns);
        d.updateEntry("name", "Greta");
        d.updateEntry("age", 40);
        d.updateEntry("hair", "Shatenka");
        d.updateEntry("legs", "Long and pretty, but a bit dollish");
        datarows.add(d);
        
        d = new DataObject(columns);
        d.updateEntry("name", "Irma");
        d.updateEntry("age", 49);
        d.updateEntry("hair", "Blonde");
        d.updateEntry("legs", "Kegly like, but yammy");
        datarows.add(d);
        
        d = new DataObject(columns);
        d.updateEntry("name", "<b>Olga<b>");
        d.updateEntry("age", 45);
        d.updateEntry("hair", "painted <font color=#FFCC33>blonde</font>");
        d.updateEntry("legs", "Very sexy and yammy");
        datarows.add(d);
        
        data.put("ROWS", datarows);
        data.put("OTHER", req.getParameterMap());
        
        Simple s = new Simple();
        List form = new ArrayList(10);
        Map field = new HashMap(4);
        field.put("name", "name");
        field.put("label", "Name");
        field.put("value", "Star Wars III");
        // The same Simple instance goes into each field, so every field carries an object whose
        // methods take arguments.
        field.put("func", s);
        form.add(field);
        field = new HashMap(4);
        field.put("name", "description");
        field.put("label", "Comment");
        field.put("value", "SciFi");
        field.put("func", s);
        form.add(field);
        field = new HashMap(4);
        field.put("name", "quality");
        field.put("label", "Quality");
        field.put("value", "HD");
        field.put("func", s);
        form.add(field);
        
        data.put("items", form);
        req.setAttribute("name", new Simple());
        data.put("vote", VOTES);
        data.put("test", "test     ");
        
        return data;
    }

    public static class Simple
    {
        /**
         * Holds helper methods that take arguments, placed in the form fields and as the request
         * attribute "name".
         */
        public String getName(String name)
        {
            return name;
        }
        
        public String getName2(String name1, String name2)
        {
            return name1+name2;
        }
    }
    @Override
    protected String getSubmitPage()
    {
       return null;
    }

    @Override
    protected String getUnauthorizedPage()
    {
        return null;
    }

    @Override
    protected Map doControl()
    {
        // A submit rebuilds and shows the same data as a plain page view.
        return getModel();
    }
    
    public static final int add(int a, int b)
    {
        return a+b;
    }
    
    public boolean isPublic()
    {
        return true;
    }

    public String processviewNumberCall()
    {
        // Any id of zero or below, including the default -1, skips the cookie update and returns
        // "no number".
        int nbr = getIntParameterValue("id", -1, 0);
        if(nbr>0)
        {
            Cookie cv = getCookieByName(COOKIE_HISTORY);
            if(cv==null)
            {
                cv = new Cookie(COOKIE_HISTORY, "" + nbr);
                System.err.printf("new cookie created%n");
            }
            else
            {
                String val = cv.getValue();
                if(val==null)
                {
                    cv.setValue(""+nbr);
                }
                else
                {
                    // keep only the most recent entries before appending the new one; ':' parts
                    // them, as a cookie value may hold no comma
                    String[] vals = val.split(":");
                    // With more than four entries the oldest one is dropped before appending, so
                    // at most five remain: "1:2:3:4:5" with id 6 becomes "2:3:4:5:6". Only one
                    // entry is dropped per call.
                    if(vals.length>4)
                    {
                        val = vals[1];
                        for(int i=2;i<vals.length;i++)
                        {
                            val += ":" + vals[i]; 
                        }
                    }
                    val += ":" + nbr;
                    cv.setValue(val);
                }
            }
            // A cookie read from the request carries only its name and value, so age and path are
            // set again before it is sent back. The history lasts ten minutes.
            cv.setMaxAge(10 * 60);
            cv.setPath(req.getContextPath());
            resp.addCookie(cv);
           return "all set";    
        }
        
        return "no number";
    }

    public String getretrieveNumberViewName()
    {
        return "test.json";
    }
    
    public Map processretrieveNumberCall()
    {
        Map result = new HashMap<String, Object>();
      
        Cookie cv = getCookieByName(COOKIE_HISTORY);
        if(cv!=null)
        {
            String val = cv.getValue();
            if(val!=null)
            {
                // Without the cookie the map stays empty, so the view gets no "numbers" key.
                result.put("numbers", val.split(":"));
            }
            else
            {
                System.err.printf("Cookie value was null%n");  
            }
        }
        return result;
    }
    
    
    public Map processTestviewCall()
    {
        Map data = new HashMap<String, Object>();
        return data;
    }

    public String getTestviewViewName()
    {
        return "/WEB-INF/jsps/hello.jsp";
    }

    public static class DataObject
    {  
        /**
         * The set is shared by reference with the columns object passed to the constructor, so
         * createEntry on any sharing object adds a column for all of them.
         */
        Set<String> entries;
        Map<String, Object> data;
        
        DataObject( DataObject columns)
        {
            if(columns==null)
            {
                entries = new HashSet<String>();
            }
            else
            {
                entries = columns.entries;
            }
            data = new HashMap<String, Object>();
        }
        
        void createEntry(String name)
        {
            entries.add(name);
        }
                
        /**
         * Only names already in the column set are accepted; others throw
         * IllegalArgumentException, as getValue does too.
         */
        void updateEntry(String name, Object value)
        {
            if(entries.contains(name))
            {
                data.put(name, value);
            }
            else
            {
                throw new IllegalArgumentException("No column:" + name);
            }
        }

        public Set getNames()
        {
            return entries;
        }
        
        public Object getValue(String name)
        {
            if(entries.contains(name))
            {
                return data.get(name);
            }
            else
            {
                throw new IllegalArgumentException("No column:" + name);
            }
        }
        
        public String toString()
        {
            // Shows only the stored values, not columns that were never set.
            return "" + data;
        }
    }
    
    public static class DataPair extends DataObject
    {
        DataPair(int id, String name)
        {
            super(null);
            createEntry("id");
            createEntry("name");
            updateEntry("id", id);
            updateEntry("name", name);
        }
    }

    @Override
    protected boolean useLabels()
    {
        return false;
    }
    
    private Cookie getCookieByName(String name)
    {
        // getCookies returns null when the request has no cookies. The first cookie with a
        // matching name wins, and every cookie examined up to it is printed to standard error.
        Cookie[] cookies = req.getCookies();
        if(cookies == null)
        {
            return null;
        }
        for(Cookie c : cookies)
        {
            System.err.printf("Processing cookie %s=%s%n", c.getName(), c.getValue());
            if(name.equals(c.getName()))
            {
                return c;
            }
        }
        
        return null;
    }
}
