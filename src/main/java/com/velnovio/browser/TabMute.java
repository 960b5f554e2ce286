/*
 * Holds two page scripts for muting a tab's media, and scriptFor picks between them. The mute
 * script silences and pauses every audio and video element, then installs a single
 * MutationObserver that does the same to media added later, either directly or inside an added
 * subtree. The unmute script disconnects that observer and clears muted, leaving playback paused.
 * Both record the state in window.__velnovioMuted.
 */
package com.velnovio.browser;

/**
 * Per-tab mute scripts. {@link #MUTE_SCRIPT} sets {@code muted=true} and calls
 * {@code pause()} on existing media and installs a MutationObserver for media
 * added later; {@link #UNMUTE_SCRIPT} removes the observer and unmutes.
 */
public final class TabMute {

    private TabMute() {
    }

    /**
     * The observer is stored on window and only created when absent, so injecting this script
     * again does not add a second observer. Each step sits in its own try, so one failing element
     * does not stop the rest.
     */
    public static final String MUTE_SCRIPT =
            "(function(){function m(el){try{el.muted=true;el.pause();}catch(e){}}"
                    + "try{document.querySelectorAll('audio,video').forEach(m);}catch(e){}"
                    + "if(!window.__velnovioMuteObserver){try{window.__velnovioMuteObserver=new MutationObserver(function(records){records.forEach(function(r){r.addedNodes.forEach(function(n){if(!n)return;"
                    + "if(n.tagName==='AUDIO'||n.tagName==='VIDEO')m(n);"
                    + "if(n.querySelectorAll){try{n.querySelectorAll('audio,video').forEach(m);}catch(e){}}"
                    + "});});});window.__velnovioMuteObserver.observe(document.documentElement||document.body,{childList:true,subtree:true});}catch(e){}}"
                    + "window.__jeevesMuted=true;})();";

    public static final String UNMUTE_SCRIPT =
            "(function(){try{if(window.__velnovioMuteObserver){window.__velnovioMuteObserver.disconnect();window.__velnovioMuteObserver=null;}}catch(e){}"
                    + "try{document.querySelectorAll('audio,video').forEach(function(el){try{el.muted=false;}catch(e){}});}catch(e){}"
                    + "window.__jeevesMuted=false;})();";

    public static String scriptFor(boolean muted) {
        return muted ? MUTE_SCRIPT : UNMUTE_SCRIPT;
    }
}
