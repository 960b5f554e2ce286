/*
 * Turns the answers of page scripts into picture-in-picture decisions. PROBE_SCRIPT reports the
 * largest playing video, and parseProbeResult turns that text into a VideoState. From that state,
 * aspectRatio gives the window proportion and sourceRectHint gives the on-screen rectangle, while
 * shouldEnter and shouldResumeInPip gate the switch. ENTER_SCRIPT stores the video it moves in the
 * page global __velnovioPipSaved, and STATE_SCRIPT and TOGGLE_SCRIPT read that global, so they
 * answer "" until enter has run and again once EXIT_SCRIPT clears it. describeEnterResult only
 * formats the enter answer for reading.
 */
package com.velnovio.browser;

/**
 * Pure policy and script logic for picture-in-picture.
 *
 * <p>{@link #ENTER_SCRIPT} finds the biggest playing video on the page
 * (including same-origin frames), moves it into a fixed full-viewport
 * {@code <div>} appended to the document element and stretches it to fill
 * that box. The page is made to report itself as visible while in
 * picture-in-picture, and a pause guard resumes playback as long as
 * {@code __velnovioPipWantPlay} is set. {@link #EXIT_SCRIPT} puts the video,
 * frame and body styles back as they were and resumes playback if it was
 * wanted.
 *
 * <p>No Android or WebView types are used here.
 */
public final class PictureInPicture {

    /**
     * The scripts share the page global __velnovioPipWantPlay. ENTER_SCRIPT sets it to true only
     * while it is undefined, TOGGLE_SCRIPT and PAUSE_SCRIPT write true or false, and EXIT_SCRIPT
     * reads it before resetting it to undefined, so the next enter wants playback again.
     * PAUSE_SCRIPT clears the flag before pausing because the pause guard checks it on the pause
     * event and again 60ms later; with the flag still set, the guard would restart the video.
     */
    private PictureInPicture() {}

    /** Result of the probe: whether a video is playing, its size and its on-screen rectangle. */
    public static final class VideoState {
        /**
         * Shared answer for "nothing playing": not playing, zero size and an empty rectangle, so
         * hasRect is false and aspectRatio would fall back to 16:9.
         */
        public static final VideoState NONE = new VideoState(false, 0, 0);
        public final boolean playing;
        /**
         * Intrinsic video size in pixels as the probe reported it; parseProbeResult stores 0 for
         * an unknown, unparsable or non-positive value and never a negative one.
         */
        public final int width;
        public final int height;
        // Video rectangle in CSS pixels relative to the viewport (see sourceRectHint).
        public final int rectLeft;
        public final int rectTop;
        /**
         * parseProbeResult clamps width and height to zero or more, and zero in either means there
         * is no usable rectangle.
         */
        public final int rectWidth;
        public final int rectHeight;

        /**
         * Builds a state without a rectangle, so hasRect is false and sourceRectHint gives null
         * for it.
         */
        public VideoState(boolean playing, int width, int height) {
            this(playing, width, height, 0, 0, 0, 0);
        }

        /**
         * Stores the values as given with no checks; parseProbeResult does the clamping before
         * calling this.
         */
        public VideoState(boolean playing, int width, int height,
                          int rectLeft, int rectTop,
                          int rectWidth, int rectHeight) {
            this.playing = playing;
            this.width = width;
            this.height = height;
            this.rectLeft = rectLeft;
            this.rectTop = rectTop;
            this.rectWidth = rectWidth;
            this.rectHeight = rectHeight;
        }

        public boolean hasRect() {
            // Only the size matters, so a rectangle at 0,-50 with size 412x232 still counts as
            // present.
            return rectWidth > 0 && rectHeight > 0;
        }
    }

    /**
     * Is the user on a web page (an http or https address) rather than the
     * home screen. Only there picture-in-picture is allowed.
     */
    public static boolean isWebPage(String url) {
        // A null address is never a web page.
        if (url == null) return false;
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Whether to enter picture-in-picture. Not when it is turned off, while
     * fullscreen is active, or when the address is not a web page; otherwise
     * when either kind of playback is going on.
     */
    public static boolean shouldEnter(boolean pipEnabled,
                                      boolean fullscreenActive,
                                      boolean hasPlayingVideo,
                                      boolean mediaPlaying,
                                      String url) {
        // The checks are independent, so their order only decides which one ends the call first: a
        // disabled setting or active fullscreen refuses entry whatever is playing.
        if (!pipEnabled) return false;
        if (fullscreenActive) return false;
        if (!isWebPage(url)) return false;
        // Either signal is enough, so a true mediaPlaying enters even when the probe found no
        // playing video.
        return hasPlayingVideo || mediaPlaying;
    }

    /**
     * Whether playback should be resumed in picture-in-picture: it is enabled,
     * playback is wanted, the video has not ended and we are not already in
     * picture-in-picture.
     */
    public static boolean shouldResumeInPip(boolean pipEnabled,
                                            boolean inPipNow,
                                            boolean wantPlay,
                                            boolean ended) {
        // All four conditions must hold; for example, enabled, wanted and not ended but already in
        // picture-in-picture gives false.
        return pipEnabled && wantPlay && !ended && !inPipNow;
    }

    /** Whether the play/pause action should show the pause icon. */
    public static boolean actionShowsPause(boolean playing) {
        // Mirrors the flag unchanged: true shows pause, false does not.
        return playing;
    }

    /** Aspect ratio used when the video size is unknown. */
    public static final int DEFAULT_WIDTH = 16;
    public static final int DEFAULT_HEIGHT = 9;

    /**
     * Widest allowed width-to-height ratio; MIN_RATIO is its reciprocal, about 0.418, the tallest
     * allowed.
     */
    static final double MAX_RATIO = 2.39;
    static final double MIN_RATIO = 1.0 / MAX_RATIO;

    /**
     * Aspect ratio for the picture-in-picture window, built from the video's
     * size. Falls back to 16:9 for an unknown size and clamps the ratio to the
     * 2.39 limit in either orientation.
     */
    public static int[] aspectRatio(int videoWidth, int videoHeight) {
        // Zero or negative in either term means the size is unknown, so 16:9 is returned before
        // any division by zero.
        if (videoWidth <= 0 || videoHeight <= 0) return new int[]{DEFAULT_WIDTH, DEFAULT_HEIGHT};
        // Example: 3840x1200 gives 3.2, above the limit, so the answer is 239:100; 1080x1920 gives
        // 0.5625, inside the range, so it goes on to reduction and becomes 9:16.
        double ratio = (double) videoWidth / videoHeight;
        // Beyond the limit: use the extreme allowed ratio in the matching orientation.
        if (ratio > MAX_RATIO) return new int[]{239, 100};
        // A tall 500x1920 gives about 0.26, below MIN_RATIO, so the portrait extreme 100:239 is
        // used.
        if (ratio < MIN_RATIO) return new int[]{100, 239};
        // The gcd-reduced proportion: 1920x1080 gives 16:9, a square gives 1:1.
        int gcd = gcd(videoWidth, videoHeight);
        // Both divisions are exact because gcd divides both terms; 1921x1080 has gcd 1 and stays
        // 1921:1080 until the loop below shrinks it.
        int hintWidth = videoWidth / gcd;
        int hintHeight = videoHeight / gcd;
        // Keep both terms at most 1000 by halving them together.
        while (hintWidth > 1000 || hintHeight > 1000) {
            // Example: 1921:1080 halves once to 960:540, moving the ratio only from 1.7787 to
            // 1.7778. Integer halving can shift the ratio slightly, and max(1, …) keeps a term
            // from reaching zero.
            hintWidth = Math.max(1, hintWidth / 2);
            hintHeight = Math.max(1, hintHeight / 2);
        }
        // Both terms are at least 1 and at most 1000 here.
        return new int[]{hintWidth, hintHeight};
    }

    /**
     * Euclid's algorithm by repeated remainder; 1920 and 1080 step through remainders 840, 240,
     * 120 and 0, then return 120.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        // The max(1, …) keeps the result usable as a divisor when both inputs are zero;
        // aspectRatio never passes a non-positive size.
        return Math.max(1, a);
    }

    /**
     * Source rectangle hint for entering picture-in-picture. Returns
     * {left, top, right, bottom} of the video, scaled by {@code scale} and
     * shifted by the given offset, or null if there is no video rectangle or
     * the scale is not positive.
     */
    public static int[] sourceRectHint(VideoState state, float scale,
                                       int offsetX, int offsetY) {
        // The rectangle is in CSS pixels, and scale converts it to the target unit. A zero or
        // negative scale would collapse or mirror it, so null is returned along with the
        // no-rectangle cases.
        if (state == null || !state.hasRect() || scale <= 0f) return null;
        // Only left and top take the offset, and right and bottom are built from them, so the
        // offset is applied once. For example, rect 10,20 size 320x180 with scale 2 and offset
        // 0,100 gives {20, 140, 660, 500}.
        int left = offsetX + Math.round(state.rectLeft * scale);
        int top = offsetY + Math.round(state.rectTop * scale);
        // max(1, …) keeps the result at least one unit wide and tall; a width of 1 at scale 0.4
        // rounds to 0 and becomes 1.
        int right = left + Math.max(1, Math.round(state.rectWidth * scale));
        int bottom = top + Math.max(1, Math.round(state.rectHeight * scale));
        return new int[]{left, top, right, bottom};
    }

    /**
     * Parses the answer of {@link #PROBE_SCRIPT}: "playing,w,h,l,t,rw,rh" with the
     * video rectangle in CSS pixels, already adjusted for frames.
     * Any other answer means nothing is playing.
     */
    public static VideoState parseProbeResult(String result) {
        // A null answer means nothing is playing.
        if (result == null) return VideoState.NONE;
        String trimmed = result.trim();
        // An answer that arrives as a quoted string literal loses its outer quotes; inner escapes
        // are not undone, and the probe's digits and commas need none.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        // The probe answers "" when it finds no video that is unpaused, not ended and at
        // readyState 2 or more, and that answer lands here. Among qualifying videos it picks the
        // one with the largest videoWidth times videoHeight, and the first found wins a tie.
        if (!trimmed.startsWith("playing")) return VideoState.NONE;
        // Example: playing,1920,1080,0,56,412,232 gives a playing 1920x1080 state with rectangle
        // 0,56 size 412x232.
        String[] parts = trimmed.split(",");
        int width = 0;
        int height = 0;
        // The size needs at least three parts; a bare "playing" keeps size 0 while still reporting
        // playing, so aspectRatio falls back to 16:9.
        if (parts.length >= 3) {
            width = parsePositiveInt(parts[1]);
            height = parsePositiveInt(parts[2]);
        }
        int rectLeft = 0;
        int rectTop = 0;
        int rectWidth = 0;
        int rectHeight = 0;
        // Without all seven parts the rectangle stays empty, so sourceRectHint returns null.
        if (parts.length >= 7) {
            // Left and top keep their sign, while width and height below 1 become 0.
            rectLeft = parseInt(parts[3]);
            rectTop = parseInt(parts[4]);
            rectWidth = parsePositiveInt(parts[5]);
            rectHeight = parsePositiveInt(parts[6]);
        }
        // Any answer starting with "playing" is reported as playing, even when every number failed
        // to parse.
        return new VideoState(true, width, height, rectLeft, rectTop,
                rectWidth, rectHeight);
    }

    /**
     * Zero, negative and unparsable values all become 0, so both -5 and "x" give 0.
     */
    private static int parsePositiveInt(String value) {
        int parsed = parseInt(value);
        return parsed > 0 ? parsed : 0;
    }

    /**
     * Non-numeric text, decimals such as "1.5" and values outside the int range all throw
     * NumberFormatException and give 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Human-readable description of the {@link #ENTER_SCRIPT} answer: the viewport
     * size, the video rectangle, whether it fills the overlay (within 2 pixels)
     * and whether the video is paused.
     */
    public static String describeEnterResult(String raw) {
        // ENTER_SCRIPT reuses the video saved by an earlier run while it is still in the document,
        // so a repeated run restyles that video without rescanning and without adding a second
        // pause guard.
        if (raw == null) return "enter script: no answer";
        String trimmed = raw.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        String[] parts = trimmed.split(",");
        // The enter script answers "" when it finds no playing video or hits an error; that splits
        // into a single empty part and is reported here as an unexpected answer ''.
        if (parts.length < 8 || !"ok".equals(parts[0])) {
            // The echoed text is cut to its first 60 characters.
            return "enter script: unexpected answer '"
                    + (trimmed.length() > 60 ? trimmed.substring(0, 60) : trimmed) + "'";
        }
        // Fields are read by position: viewport width and height, then video left, top, width and
        // height, then the paused flag; parts after the eighth are ignored.
        int innerWidth = parseInt(parts[1]);
        int innerHeight = parseInt(parts[2]);
        int rectLeft = parseInt(parts[3]);
        int rectTop = parseInt(parts[4]);
        int rectWidth = parseInt(parts[5]);
        int rectHeight = parseInt(parts[6]);
        // Only the exact text "1" counts as paused; the script writes 1 or 0.
        boolean paused = "1".equals(parts[7].trim());
        // A 2-pixel tolerance absorbs rounding, and a zero viewport never fills. A viewport of
        // 412x915 with rect 1,0 size 411x915 fills, while rect 0,56 size 412x232 does not. The
        // script adds a frame's offset, so a video inside a frame fills only when that frame also
        // sits at the viewport corner.
        boolean filled = innerWidth > 0 && innerHeight > 0
                && Math.abs(rectLeft) <= 2 && Math.abs(rectTop) <= 2
                && Math.abs(rectWidth - innerWidth) <= 2
                && Math.abs(rectHeight - innerHeight) <= 2;
        return "enter script: viewport " + innerWidth + "x" + innerHeight
                + ", video rect " + rectLeft + "," + rectTop
                + " " + rectWidth + "x" + rectHeight
                + (filled ? " (fills overlay)" : " (DOES NOT fill)")
                + (paused ? ", video paused" : ", video playing");
    }

    // ------------------- JS scripts for evaluation in the page -------------------

    /**
     * Finds the biggest playing video on the page and in same-origin frames and
     * stores it and its frame in globals. Does not modify the page.
     */
    private static final String FIND_VIDEO_JS =
            "window.__velnovioPipVideo=null;window.__velnovioPipFrame=null;"
                    + "var bestArea=-1;"
                    + "function scan(d,frame){try{var vs=d.querySelectorAll('video');"
                    + "for(var i=0;i<vs.length;i++){var v=vs[i];"
                    + "if(!v.paused&&!v.ended&&v.readyState>=2){"
                    + "var area=(v.videoWidth||0)*(v.videoHeight||0);"
                    + "if(area>bestArea){bestArea=area;window.__velnovioPipVideo=v;"
                    + "window.__velnovioPipFrame=frame;}}}}catch(e){}}"
                    + "scan(document,null);"
                    + "var fs=document.querySelectorAll('iframe');"
                    + "for(var j=0;j<fs.length;j++){try{if(fs[j].contentDocument)"
                    + "scan(fs[j].contentDocument,fs[j]);}catch(e){}}";

    /**
     * Moves the video into a fixed full-viewport {@code <div>} and stretches it to
     * fill it. Answers "ok,innerWidth,innerHeight,left,top,width,height,paused"
     * with the video rectangle relative to the top-level viewport, or "" if there
     * is no playing video.
     */
    public static final String ENTER_SCRIPT =
            "(function(){try{"
                    // Playback is wanted unless something has already said otherwise.
                    + "if(window.__velnovioPipWantPlay===undefined)"
                    + "window.__velnovioPipWantPlay=true;"
                    + "var saved=window.__velnovioPipSaved;"
                    + "var v=saved?saved.el:null;"
                    + "if(!v||!v.isConnected){"
                    + "window.__velnovioPipVideo=null;window.__velnovioPipFrame=null;"
                    + "var bestArea=-1;"
                    + "function scan(d,frame){try{var vs=d.querySelectorAll('video');"
                    + "for(var i=0;i<vs.length;i++){var v=vs[i];"
                    + "if(!v.paused&&!v.ended&&v.readyState>=2){"
                    + "var area=(v.videoWidth||0)*(v.videoHeight||0);"
                    + "if(area>bestArea){bestArea=area;window.__velnovioPipVideo=v;"
                    + "window.__velnovioPipFrame=frame;}}}}catch(e){}}"
                    + "scan(document,null);"
                    + "var fs=document.querySelectorAll('iframe');"
                    + "for(var j=0;j<fs.length;j++){try{if(fs[j].contentDocument)"
                    + "scan(fs[j].contentDocument,fs[j]);}catch(e){}}"
                    + "v=window.__velnovioPipVideo;"
                    + "if(!v)return '';"
                    + "var doc=v.ownerDocument;"
                    // Remember where the video was and the original styles so exit can restore them.
                    + "var box=doc.createElement('div');"
                    + "box.id='__velnovioPipBox';"
                    + "saved={el:v,box:box,parent:v.parentNode,next:v.nextSibling,"
                    + "style:v.getAttribute('style'),frame:window.__velnovioPipFrame,"
                    + "frameStyle:window.__velnovioPipFrame?"
                    + "window.__velnovioPipFrame.getAttribute('style'):null,"
                    + "bodyStyle:document.body?"
                    + "document.body.getAttribute('style'):null};"
                    + "window.__velnovioPipSaved=saved;"
                    // The box covers the whole viewport above everything else.
                    + "var bs=box.style;"
                    + "bs.setProperty('position','fixed','important');"
                    + "bs.setProperty('top','0','important');"
                    + "bs.setProperty('left','0','important');"
                    + "bs.setProperty('width','100vw','important');"
                    + "bs.setProperty('height','100vh','important');"
                    + "bs.setProperty('margin','0','important');"
                    + "bs.setProperty('padding','0','important');"
                    + "bs.setProperty('background','#000','important');"
                    + "bs.setProperty('z-index','2147483647','important');"
                    + "bs.setProperty('overflow','hidden','important');"
                    + "doc.documentElement.appendChild(box);"
                    + "box.appendChild(v);"
                    // A video inside a frame also needs the frame stretched over the viewport.
                    + "if(saved.frame){var fs2=saved.frame.style;"
                    + "fs2.setProperty('position','fixed','important');"
                    + "fs2.setProperty('top','0','important');"
                    + "fs2.setProperty('left','0','important');"
                    + "fs2.setProperty('width','100vw','important');"
                    + "fs2.setProperty('height','100vh','important');"
                    + "fs2.setProperty('margin','0','important');"
                    + "fs2.setProperty('border','0','important');"
                    + "fs2.setProperty('z-index','2147483647','important');}"
                    + "if(document.body)document.body.style.setProperty("
                    + "'background','#000','important');"
                    + "}"
                    // Make the page report itself as visible so sites don't pause on hiding.
                    + "function vis(d){try{"
                    + "Object.defineProperty(d,'hidden',"
                    + "{configurable:true,get:function(){return false;}});"
                    + "Object.defineProperty(d,'visibilityState',"
                    + "{configurable:true,get:function(){return 'visible';}});"
                    + "}catch(e){}}"
                    + "vis(document);"
                    + "if(saved.frame){try{vis(saved.frame.contentDocument);}catch(e){}}"
                    // Pause guard: while playback is wanted, a pause is undone after 60ms.
                    + "if(!saved.guard){"
                    + "saved.guard=function(){if(window.__velnovioPipWantPlay&&!v.ended){"
                    + "setTimeout(function(){"
                    + "if(window.__velnovioPipWantPlay&&v.paused&&!v.ended){"
                    + "try{var pr=v.play();if(pr&&pr.catch)pr.catch(function(){});}"
                    + "catch(e){}}"
                    + "},60);}};"
                    + "try{v.addEventListener('pause',saved.guard);}catch(e){}"
                    + "}"
                    // Inline !important styles override the site's own sizing rules.
                    + "var s=v.style;"
                    + "s.setProperty('position','absolute','important');"
                    + "s.setProperty('top','0','important');"
                    + "s.setProperty('left','0','important');"
                    + "s.setProperty('width','100%','important');"
                    + "s.setProperty('height','100%','important');"
                    + "s.setProperty('max-width','none','important');"
                    + "s.setProperty('max-height','none','important');"
                    + "s.setProperty('min-width','0','important');"
                    + "s.setProperty('min-height','0','important');"
                    + "s.setProperty('margin','0','important');"
                    + "s.setProperty('padding','0','important');"
                    + "s.setProperty('transform','none','important');"
                    + "s.setProperty('object-fit','contain','important');"
                    + "s.setProperty('background','#000','important');"
                    + "s.setProperty('visibility','visible','important');"
                    + "s.setProperty('opacity','1','important');"
                    // Resume a paused video if playback is wanted.
                    + "if(v.paused&&window.__velnovioPipWantPlay){"
                    + "try{var pr=v.play();if(pr&&pr.catch)pr.catch(function(){});}"
                    + "catch(e){}}"
                    // Report the video rectangle relative to the top-level viewport.
                    + "var r=v.getBoundingClientRect();"
                    + "var l=r.left,t=r.top;"
                    + "if(saved.frame){var fr=saved.frame.getBoundingClientRect();"
                    + "l+=fr.left;t+=fr.top;}"
                    + "return 'ok,'+window.innerWidth+','+window.innerHeight+','"
                    + "+Math.round(l)+','+Math.round(t)+','"
                    + "+Math.round(r.width)+','+Math.round(r.height)+','"
                    + "+(v.paused?1:0);"
                    + "}catch(e){return '';}})();";

    /**
     * Leaves picture-in-picture: puts the video back where it was and restores
     * the page. Does nothing if nothing was saved.
     */
    public static final String EXIT_SCRIPT =
            "(function(){try{"
                    + "var saved=window.__velnovioPipSaved;"
                    + "if(saved){"
                    + "window.__velnovioPipSaved=null;"
                    // Remember whether playback was wanted, then clear the flag and the guard.
                    + "var wantPlay=window.__velnovioPipWantPlay;"
                    + "window.__velnovioPipWantPlay=undefined;"
                    + "if(saved.guard){"
                    + "try{saved.el.removeEventListener('pause',saved.guard);}"
                    + "catch(e){}}"
                    + "function unvis(d){"
                    + "try{delete d.hidden;delete d.visibilityState;}catch(e){}}"
                    + "unvis(document);"
                    + "if(saved.frame){try{unvis(saved.frame.contentDocument);}catch(e){}}"
                    // Move the video back first, then remove the box.
                    + "try{"
                    + "if(saved.parent){"
                    + "if(saved.next&&saved.next.parentNode===saved.parent)"
                    + "saved.parent.insertBefore(saved.el,saved.next);"
                    + "else saved.parent.appendChild(saved.el);}"
                    + "}catch(e){}"
                    + "if(saved.style===null)saved.el.removeAttribute('style');"
                    + "else saved.el.setAttribute('style',saved.style);"
                    + "try{if(saved.box&&saved.box.parentNode)"
                    + "saved.box.parentNode.removeChild(saved.box);}catch(e){}"
                    // Restore the frame style, removing the attribute if there was none.
                    + "if(saved.frame){"
                    + "if(saved.frameStyle===null)saved.frame.removeAttribute('style');"
                    + "else saved.frame.setAttribute('style',saved.frameStyle);"
                    + "}"
                    // Restore the body style the same way.
                    + "if(document.body){"
                    + "if(saved.bodyStyle===null)document.body.removeAttribute('style');"
                    + "else document.body.setAttribute('style',saved.bodyStyle);"
                    + "}"
                    + "if(wantPlay&&saved.el.paused&&!saved.el.ended){"
                    + "try{var pr=saved.el.play();"
                    + "if(pr&&pr.catch)pr.catch(function(){});}catch(e){}}"
                    + "}"
                    + "return 'ok';"
                    + "}catch(e){return '';}})();";

    /**
     * Pauses every video on the page and in same-origin frames and marks
     * playback as no longer wanted.
     */
    public static final String PAUSE_SCRIPT =
            "(function(){try{window.__velnovioPipWantPlay=false;"
                    + "function pauseAll(d){"
                    + "try{var vs=d.querySelectorAll('video');"
                    + "for(var i=0;i<vs.length;i++){"
                    + "try{vs[i].pause();}catch(e){}}}"
                    + "catch(e){}}"
                    + "pauseAll(document);"
                    // Same-origin frames as well.
                    + "var fs=document.querySelectorAll('iframe');"
                    + "for(var j=0;j<fs.length;j++){"
                    + "try{if(fs[j].contentDocument)"
                    + "pauseAll(fs[j].contentDocument);}catch(e){}}"
                    + "return 'ok';}catch(e){return '';}})();";

    /**
     * State of the saved video: "playing", "paused", "ended"
     * or "" (no video).
     */
    public static final String STATE_SCRIPT =
            "(function(){try{var saved=window.__velnovioPipSaved;"
                    + "var v=saved?saved.el:null;"
                    + "if(!v||!v.isConnected)return '';"
                    + "if(v.ended)return 'ended';"
                    + "return v.paused?'paused':'playing';}catch(e){return '';}})();";

    /**
     * Toggles the saved video between playing and paused, updating
     * __velnovioPipWantPlay for the guard. Answers the new state, or "" if there
     * is no video.
     */
    public static final String TOGGLE_SCRIPT =
            "(function(){try{var saved=window.__velnovioPipSaved;"
                    + "var v=saved?saved.el:null;"
                    + "if(!v||!v.isConnected)return '';"
                    + "if(v.paused){"
                    + "window.__velnovioPipWantPlay=true;"
                    + "try{var pr=v.play();"
                    + "if(pr&&pr.catch)pr.catch(function(){});}catch(e){}"
                    + "return 'playing';}"
                    + "window.__velnovioPipWantPlay=false;"
                    + "try{v.pause();}catch(e){}"
                    + "return 'paused';}catch(e){return '';}})();";

    /**
     * Checks whether a video is playing on the page. Answers
     * playing,videoWidth,videoHeight,rectLeft,rectTop,rectWidth,rectHeight
     * with the rectangle in CSS pixels relative to the top-level viewport,
     * or "" if nothing is playing.
     */
    public static final String PROBE_SCRIPT =
            "(function(){try{"
                    + "window.__velnovioPipVideo=null;window.__velnovioPipFrame=null;"
                    + "var bestArea=-1;"
                    + "function scan(d,frame){try{var vs=d.querySelectorAll('video');"
                    + "for(var i=0;i<vs.length;i++){var v=vs[i];"
                    + "if(!v.paused&&!v.ended&&v.readyState>=2){"
                    + "var area=(v.videoWidth||0)*(v.videoHeight||0);"
                    + "if(area>bestArea){bestArea=area;window.__velnovioPipVideo=v;"
                    + "window.__velnovioPipFrame=frame;}}}}catch(e){}}"
                    + "scan(document,null);"
                    + "var fs=document.querySelectorAll('iframe');"
                    + "for(var j=0;j<fs.length;j++){try{if(fs[j].contentDocument)"
                    + "scan(fs[j].contentDocument,fs[j]);}catch(e){}}"
                    + "var v=window.__velnovioPipVideo;"
                    + "if(!v)return '';"
                    + "var r=v.getBoundingClientRect();"
                    + "var l=r.left,t=r.top;"
                    + "if(window.__velnovioPipFrame){"
                    + "var fr=window.__velnovioPipFrame.getBoundingClientRect();"
                    + "l+=fr.left;t+=fr.top;}"
                    + "return 'playing,'+(v.videoWidth||0)+','+(v.videoHeight||0)"
                    + "+','+Math.round(l)+','+Math.round(t)"
                    + "+','+Math.round(r.width)+','+Math.round(r.height);"
                    + "}catch(e){return '';}})();";
}
