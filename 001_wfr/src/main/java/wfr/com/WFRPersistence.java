/*
 * A key-value store kept in memory and persisted as XStream XML in a file under the configuration
 * directory, named from the code. The constructor creates the directory and loads an existing
 * file; get and set touch only the map, and only save writes the whole map back.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import unnamed.a;

import wfr.util.WFRConfig;

public class WFRPersistence
{
    private HashMap<Object,Object> map=new HashMap<Object,Object>();
    private XStream xstream=new XStream();
    private String code;

    public Object getPersistence(Object key)
    {
        return this.map.get(key);
    }

    public void setPersistence(Object key,Object data)
    {
        this.map.put(key, data);
    }

    public void save() throws Exception
    {
        // Rewrites the file with the full map each time; try-with-resources closes the stream even
        // if serialization fails.
        try (FileOutputStream out=new FileOutputStream(WFRConfig.configDir()+a.a("")+code+a.a("")))
        {
            xstream.toXML(this.map, out);
        }
    }

    public WFRPersistence(String code) throws Exception
    {
        super();
        this.code=code;
        String file=WFRConfig.configDir()+a.a("")+code+a.a("");     
        (new File(WFRConfig.configDir()+a.a(""))).mkdirs();
        File fi=new File(file);
        // Without a file the store starts empty.
        if (fi.exists())
        	this.map=(HashMap<Object,Object>)xstream.fromXML(fi);
    }

    public String getCode()
    {
        return this.code;
    }

}
