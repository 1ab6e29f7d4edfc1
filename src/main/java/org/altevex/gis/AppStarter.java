package org.altevex.gis;

import bibliothek.gui.dock.SplitDockStation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.altevex.gis.ui.utils.UIUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.SessionStorage;
import org.jdesktop.application.session.PropertySupport;

/**
 * The main class of the application.
 */
public class AppStarter extends Application {

    private MainFrame mainFrame = null;
    private String confFileName = "d2m2j-gis.conf";
    
    private static String userDir = "";
    private static String appDir = "";
    private static String currentDir = "";
    
    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
                        
        // Runs before the main frame is built, so the static directory getters are already filled
        // in by then.
        initDirectories();        
        //get the session storage and the additional property values
        ApplicationContext appContext = getInstance().getContext();
        SessionStorage sessionStorage = appContext.getSessionStorage();        
        // Must be registered before restore below. Otherwise the docking layout of
        // SplitDockStation components is neither restored nor saved.
        sessionStorage.putProperty(SplitDockStation.class, new DockingPropertySupport());
        // The look and feel is set before any component is created, so every component picks it
        // up.
        initLookAndFeel();
        mainFrame = new MainFrame(false);
        // Closing the window goes only through the listener below. That lets the cleanup finish
        // before exit() runs shutdown.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
               mainFrame.getGlobalPostgisDsManager().removeAll();            
               
               if (  mainFrame.getActivePrj() != null ) {
                   
                   // Map data is disposed before the shapefiles are restored.
                   if (mainFrame.getActivePrj().getMapController()!= null && mainFrame.getActivePrj().getMapController().getMapData() != null)
                       mainFrame.getActivePrj().getMapController().getMapData().dispose();
                   mainFrame.getActivePrj().restoreBackedupShapeFiles();
               }
               
               exit();
             }
        });
        ImageIcon imgAppIcon = UIUtils.createImageIcon("/org/altevex/gis/ui/img/logoicon.png");
        mainFrame.setIconImage(imgAppIcon.getImage());
        mainFrame.setMinimumSize(new Dimension(800, 600));
        mainFrame.setPreferredSize(new Dimension(800, 600));
        //restore the session state
        try {
            // If restore fails, the frame still opens at the default 800x600 size.
            sessionStorage.restore(mainFrame, confFileName);
        }
        catch (Exception ex) {
            System.err.println("AppStarter.startup - "+ex.toString());            
        }
        mainFrame.setVisible(true);
    }

    @Override protected void shutdown() {
        
        // The frame is hidden first, then its state is saved under the same file name that startup
        // restores from.
        mainFrame.setVisible(false);
        try {
            getContext().getSessionStorage().save(mainFrame, confFileName);
        }
        catch (IOException ex) {            
            System.err.println("AppStarter.shutdown - "+ex.toString());
        }
        
    }
    
    private void initLookAndFeel() {
        
        try {
            // Nimbus is used only when installed. Otherwise the default look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }        
        }
        catch(Exception ex) {
            System.err.println("AppStarter.initLookAndFeel - "+ex.toString()); 
        }        
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
                        
        launch(AppStarter.class, args);
        
    }
        
    protected class DockingPropertySupport implements PropertySupport {

        /**
         * The docking layout is stored as a byte array. On failure null is stored.
         */
        public Object getSessionState(Component component) {        
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                mainFrame.getDockSituation().write(mainFrame.getDockStations(), new DataOutputStream(bytes));
                return bytes.toByteArray();
            } catch (IOException ex) {
                System.err.println("DockingPropertySupport.getSessionState - " + ex.toString());
                return null;
            }        
        }

        public void setSessionState(Component component, Object state) {
            try {
                // The state must be the byte array from getSessionState. Any other type throws
                // ClassCastException, which is not caught here.
                ByteArrayInputStream bytes = new ByteArrayInputStream((byte[]) state);
                mainFrame.getDockSituation().read(new DataInputStream(bytes));
            } catch (IOException ex) {
                System.err.println("DockingPropertySuppot.setSessionState - " + ex.toString());
            }
        }
    }
    
    private void initDirectories() {
        
        // new File("") resolves to the working directory.
        setCurrentDir( new File("").getAbsolutePath() );
        setUserDir( getContext().getLocalStorage().getDirectory().getAbsolutePath() );        
        // Inside a jar, this path looks like "file:/C:/apps/x/app.jar!/org/altevex/gis/". Run from a
        // classes folder, it has no "file:" prefix.
        setAppDir(AppStarter.class.getResource("").getPath());        
        try {
            // Turns escapes such as %20 back into characters; a literal '+' stays a plus sign. If
            // decoding fails, the raw path is kept.
            setAppDir( URLDecoder.decode(getAppDir().replace("+", "%2B"), "UTF-8") );            
        } catch (Exception ex) {}
        if ( getAppDir().startsWith("file:") ) {
            // Group 2 is the folder before the jar name, so "file:/C:/apps/x/app-1.2.jar!/..." gives
            // "C:/apps/x/". A Unix path such as "file:/home/u/app.jar!/..." gives "home/u/",
            // because "file./" consumes the first slash.
            Pattern ptt = Pattern.compile("(file./)(.*?)(([^/]*?)\\.jar)", Pattern.DOTALL);
            Matcher mtc = ptt.matcher(getAppDir());
            if ( mtc.find() ) 
                setAppDir(mtc.group(2));
            //paths without a drive letter get a leading slash
            ptt = Pattern.compile("(\\w:)(.*?)", Pattern.DOTALL);
            mtc = ptt.matcher(getAppDir());
            if ( !mtc.matches() )
                setAppDir("/"+getAppDir());
            setAppDir( getAppDir().replace('/', File.separatorChar) );
        }
        else {
            // Outside a jar, the working directory serves as the application directory.
            setAppDir( getCurrentDir() );
        }        
    }

    /**
     * @return the userDir
     */
    public static String getUserDir() {
        return userDir;
    }

    /**
     * @param aUserDir the userDir to set
     */
    public static void setUserDir(String aUserDir) {
        userDir = aUserDir;
    }

    /**
     * @return the appDir
     */
    public static String getAppDir() {
        return appDir;
    }

    /**
     * @param aAppDir the appDir to set
     */
    public static void setAppDir(String aAppDir) {
        appDir = aAppDir;
    }

    /**
     * @return the currentDir
     */
    public static String getCurrentDir() {
        return currentDir;
    }

    /**
     * @param aCurrentDir the currentDir to set
     */
    public static void setCurrentDir(String aCurrentDir) {
        currentDir = aCurrentDir;
    }
}
