package org.ow2.rpcwrapperlimesurvey;

import org.ow2.rpcwrapperlimesurvey.script.LsWrapperScriptService;
import org.xwiki.component.embed.EmbeddableComponentManager;
import org.xwiki.script.service.ScriptService;

/**
 * Does XWiki's part for a try by hand: loads the extension into the component manager and calls
 * {@code $services.limesurvey} as a wiki page's script would.
 */
public final class LsWrapperExample {

    private LsWrapperExample() {
    }

    /**
     * @param args host, admin username, admin password, username and survey title.
     * @throws Exception when the component manager cannot create the service.
     */
    public static void main(String[] args) throws Exception {
        EmbeddableComponentManager cm = new EmbeddableComponentManager();
        // This loads the components declared on the class path, as XWiki does, so the script
        // service gets its wrapper.
        cm.initialize(LsWrapperExample.class.getClassLoader());
        LsWrapperScriptService ls = cm.getInstance(ScriptService.class, "limesurvey");
        ls.init(args[0], args[1], args[2]);
        // After this, calls run as args[3] until logout releases the key.
        System.out.println(ls.login(args[3], "any"));
        System.out.println(ls.addSurvey(args[4], 0, "en", "G"));
        ls.logout();
    }
}
