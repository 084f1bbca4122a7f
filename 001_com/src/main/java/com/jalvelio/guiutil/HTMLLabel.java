package com.jalvelio.guiutil;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * A label that turns clicks on links in its HTML text into ACTIVATED hyperlink events for its
 * registered listeners.
 */
public class HTMLLabel extends JLabel {
    protected Vector hlisteners;

    private LinkController linkHandler;

    public HTMLLabel (String text) {
        super (text);
    }


    public HTMLLabel () {
        super ();
    }

    public void addHyperlinkListener (HyperlinkListener hl) {
        if (hl == null) {
            System.out.println ("listener == null");
            return;
        }

        // The mouse listener is attached only once, when the first listener is added. A null
        // vector means that no listener has been added yet.
        if (hlisteners == null) {
            linkHandler =  new LinkController ();
            addMouseListener (linkHandler);
            hlisteners = new Vector ();
        }

        hlisteners.add (hl);
    }

    public void  removeHyperlinkListener (HyperlinkListener hl) {
        hlisteners.remove (hl);
    }

    // send an event to all listeners
    protected void fireHyperlinkUpdate (HyperlinkEvent he) {
        if (hlisteners == null) {
            return;
        }

        Enumeration e = hlisteners.elements ();
        while (e.hasMoreElements ()) {
            ((HyperlinkListener)e.nextElement ()).hyperlinkUpdate (he);
        }
    }


    public static class LinkController  extends MouseAdapter {
        private Element curElem = null;
        private String href = null;
        private Position.Bias[] bias = new Position.Bias[1];

        public void mouseClicked (MouseEvent e) {

            HTMLLabel l = (HTMLLabel) e.getSource ();

            // Swing keeps the rendered HTML view of a label under the "html" key. Plain-text
            // labels have no such view.
            View view = (View) l.getClientProperty ("html");
            if (view == null) {
                return;
            }
            Document doc = view.getDocument ();

            Rectangle rc = l.getVisibleRect ();

            System.out.println ("mouse clicked");

            // The click is mapped to a document offset. A negative result means that no text
            // position was hit. The bias array receives an output value and is reused.
            int pos = view.viewToModel (e.getX (), e.getY (), rc, bias);
            if (pos >= 0) {
                System.out.println ("getting url");
                activateLink (l, doc, pos, e.getX (), e.getY ());
            }
        }

    /**

     * If there is a link at the given position, activate it by sending a

     * link activated hypertext event to any registered listeners.

     * Only links in a {@link HTMLDocument} are activated.

     * @param l the label that has HTML
     *  content displayed in it
     * @param d the document of the label

     * @param pos position of the potential hypertext link.

     * @param x X coordinate of the mouse

     * @param y Y coordinate of the mouse

     */

        void activateLink (HTMLLabel l, Document d, int pos, int x, int y) {

            if (d instanceof HTMLDocument) {
                HTMLDocument hdoc = (HTMLDocument) d;
                // When the offset lies inside a link, its character element carries an A attribute
                // holding the href.
                Element e = hdoc.getCharacterElement (pos);
                AttributeSet a = e.getAttributes ();
                AttributeSet anchor =
                        (AttributeSet) a.getAttribute (HTML.Tag.A);
                String href = (anchor != null) ? (String)anchor.getAttribute (HTML.Attribute.HREF) : null;

                HyperlinkEvent linkEvent = null;

                // Clicks on text without an href fire nothing.
                if (href != null) {
                    linkEvent = createHyperlinkEvent (l, hdoc, href, anchor);
                }

                if (linkEvent != null) {
                    l.fireHyperlinkUpdate (linkEvent);
                }
            }
        }

    /**
     * Creates a HyperlinkEvent.
     * @param l the label that has HTML
     *  content displayed in it
     * @param hdoc the current document
     * @param href link HREF
     * @param anchor link AttributeSet
     * @return a linkEvent object
     */
        HyperlinkEvent createHyperlinkEvent (HTMLLabel l,
            HTMLDocument hdoc,
            String href,
            AttributeSet anchor) {
            URL u = null;

            try {
                URL base = hdoc.getBase ();
                // The href is resolved against the document base. If the base is null, only an
                // absolute href resolves; anything else throws and leaves the URL null.
                u = new URL (base, href);
                // a "#anchor" link on a file URL must point into the
                // base file itself
                if (href != null) {
                    if ("file".equals (u.getProtocol ()) && href.startsWith ("#")) {
                        String baseFile = base.getFile ();
                        String hrefFile = u.getFile ();
                        // The rebuild happens only when the resolved file path does not start with
                        // the base file's path.
                        if ((baseFile != null) &&
                                (hrefFile != null) &&
                                (!hrefFile.startsWith (baseFile))) {
                            // resolve the anchor against the base file
                            u = new URL (base, base.getFile () + href);
                        }
                    }
                }
            } catch (MalformedURLException m) {
                // The event is still fired in this case, with a null URL and the raw href as its
                // description.
                m.printStackTrace ();
                u = null;
            }
            return new HyperlinkEvent (l, HyperlinkEvent.EventType.ACTIVATED, u, href);
        }
    } // class LinkController


}
