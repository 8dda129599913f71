/*
 * Images are looked up by a one-character key through the resource object, using a path made of a
 * slash and the key. If that finds nothing and an Appable has been set, an svgz image is fetched
 * from a URL built on the app's info URL property. put and saveImages keep nothing and return
 * true.
 */
package com.pririlio.weather;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Appable;
import com.pririlio.port.Graphicsable;
import com.pririlio.port.Imageable;
import com.pririlio.port.Imagecacheable;
import com.pririlio.port.Loggable;

public class ANDImagecache implements Imagecacheable {
    private Appable app = null;
    private Loggable log = LogFactory.getLog(this.getClass().getName(), LogFactory.DISABLED); 
    private ANDResource res = null;
    
    public ANDImagecache(ANDResource rs) {
        res = rs;
    }

    /**
     * sets Appable
     * @param a - application implementation of Appable
     */
    public void setAppable(Appable a) {
        app = a;
    }
    
    public Imageable get(Graphicsable g, char key, int w, int h) {
        Imageable img = res.getImage(g, new String("/"+String.valueOf(key)), w, h);
        // The remote fallback runs only after setAppable; without it a missing image returns null.
        if(img==null && app!=null) {
            String inf = app.getProperty("MIDlet-Info-URL");
            // For key 'a' the URL is the info URL followed by "i/logo_a.svgz".
            String url = new String(inf+"i/logo_"+key+".svgz");
            img = res.fetchSVGZ(url,key,g,w,h);
        }
	    return img;
    }

    public boolean put(char key, Imageable img) {
        return true;
    }

    public boolean saveImages() {
        return true;
    }
}
