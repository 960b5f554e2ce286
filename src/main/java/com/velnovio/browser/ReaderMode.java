/*
 * Turns raw page HTML into a reader view in two stages. extract runs stripUnwanted on the whole
 * page, narrows it to the first article, main or body match with scopedText, picks a title with
 * titleOf and collects paragraph and heading text with paragraphsOf. Every fragment is flattened
 * by plainText, and headings travel in the same list marked with a "## " prefix. extract returns
 * null unless enough prose survives. render then builds a standalone HTML page from the resulting
 * Article, escaping every text value and turning the "## " entries back into h2 elements.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offline Reader Mode extractor for the in-app browser.
 *
 * <p>Given the raw page HTML, {@link #extract} produces a small plain-data
 * {@link Article} (title + clean paragraphs), or {@code null} when the page
 * has too little readable text to be worth a reader view. It works over the
 * HTML source with regular expressions only. The result is rendered into a
 * self-contained reader document (neutral typography, no external fonts, no
 * remote references, no scripts).
 *
 * <p>Heuristic, intentionally simple (this is a reader view, not a general
 * HTML cleaner): strip non-content elements (script/style/noscript/template/
 * svg and comments), scope text extraction to {@code <article>} else
 * {@code <main>} else {@code <body>}, collect {@code <p>} paragraphs plus
 * modest headings, HTML-escape the text. If fewer than {@value
 * #MIN_PARAGRAPHS} substantive paragraphs or too little total text remain, the
 * page is reported non-readable.
 */
public final class ReaderMode {

    /** Minimum number of prose paragraphs (headings excluded) for a readable page. */
    public static final int MIN_PARAGRAPHS = 3;

    /** Minimum total readable characters across the extracted paragraphs. */
    public static final int MIN_TEXT_CHARS = 500;

    /** A readable article: a title and an ordered list of clean paragraphs. */
    public static final class Article {
        /**
         * Plain text from titleOf, so it is never empty when the Article comes from extract;
         * render escapes it before writing it into the page.
         */
        public final String title;
        /** Clean, already-decoded plain-text paragraphs (no HTML inside). */
        public final List<String> paragraphs;

        /**
         * Keeps the given list reference as it is. Entries beginning with "## " are headings and
         * the rest are prose.
         */
        public Article(String title, List<String> paragraphs) {
            this.title = title;
            this.paragraphs = paragraphs;
        }

        /**
         * Sums the lengths of prose entries only, skipping nulls and "## " headings. For an
         * Article built by extract it equals the chars total that passed the MIN_TEXT_CHARS check.
         */
        public int textLength() {
            int n = 0;
            for (String p : paragraphs) if (p != null && !p.startsWith("## ")) n += p.length();
            return n;
        }
    }

    private ReaderMode() {}

    // --- patterns ---------------------------------------------------------
    // Non-content containers whose text must never leak into the reader.
    private static final Pattern SCRIPT = Pattern.compile(
            "<(script|style|noscript|template|svg)[\\s\\S]*?</\\1>", Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMENT = Pattern.compile("<!--[\\s\\S]*?-->");

    // A tag, to strip for plain text; paragraphs keep their text.
    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    private static final Pattern ARTICLE = Pattern.compile("<article[\\s\\S]*?</article>", Pattern.CASE_INSENSITIVE);
    private static final Pattern MAIN = Pattern.compile("<main[\\s\\S]*?</main>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("<body[\\s\\S]*?</body>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>([\\s\\S]*?)</title>", Pattern.CASE_INSENSITIVE);
    private static final Pattern H1 = Pattern.compile("<h1[^>]*>([\\s\\S]*?)</h1>", Pattern.CASE_INSENSITIVE);

    // <p>…</p> plus headings, in document order. Non-greedy, DOTALL via [\s\S]. The word boundary
    // keeps tags such as <pre> and <picture> from opening a paragraph.
    private static final Pattern BLOCK = Pattern.compile(
            "<(p|h2|h3)\\b[^>]*>([\\s\\S]*?)</\\1>", Pattern.CASE_INSENSITIVE);

    /**
     * Extract a readable {@link Article} from raw HTML, or {@code null} when
     * the page is not readable (too little prose).
     */
    public static Article extract(String html) {
        // Null or empty input is non-readable straight away.
        if (html == null || html.isEmpty()) return null;
        // Stripping runs on the whole page before scoping, so a script inside the article cannot
        // leak text, and the later title lookup also sees the cleaned page.
        String cleaned = stripUnwanted(html);
        String scope = scopedText(cleaned);
        if (scope == null || scope.isEmpty()) return null;

        String title = titleOf(cleaned, scope);
        List<String> paragraphs = paragraphsOf(scope);

        // Quick reject before counting: the list holds headings as well as prose, so a size below
        // MIN_PARAGRAPHS already means too few prose entries.
        if (paragraphs.size() < MIN_PARAGRAPHS) return null;
        // Headings (## prefix) don't count towards prose volume.
        int prose = 0, chars = 0;
        for (String p : paragraphs) {
            if (p.startsWith("## ")) continue;
            prose++;
            chars += p.length();
        }
        // Example: two headings plus two 300-character paragraphs pass the size check with four
        // entries but give prose 2, so the result is null. Three 150-character paragraphs give
        // prose 3 but chars 450, which is below 500, so that is null too.
        if (prose < MIN_PARAGRAPHS) return null;
        if (chars < MIN_TEXT_CHARS) return null;
        return new Article(title, paragraphs);
    }

    /**
     * Render an {@link Article} into a self-contained reader document. The
     * output embeds its own minimal CSS, no remote resources, and HTML-escapes
     * the text.
     */
    public static String render(Article article, String pageUrl) {
        // Defaults: the automatic scheme (light colours, switched only by the prefers-color-scheme
        // media query), the plain sans-serif font and 16px side padding.
        return render(article, pageUrl, "auto", "sans", 16);
    }

    /**
     * colorScheme and fontFamily are matched by exact string, so any unknown value, null included,
     * falls back to the light colours and sans-serif. padding is clamped to 8..48, so 4 becomes 8
     * and 100 becomes 48. Sepia keeps its colours on a dark phone; the others follow it to dark.
     */
    public static String render(Article article, String pageUrl, String colorScheme, String fontFamily, int padding) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\">")
          .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
          .append("<title>").append(escape(article.title)).append("</title>")
          .append("<style>")
          .append("body{font-family:").append("serif".equals(fontFamily) ? "Georgia,serif" : "dyslexia".equals(fontFamily) ? "Verdana,sans-serif" : "sans-serif")
          .append(";font-size:18px;line-height:1.6;")
          .append("sepia".equals(colorScheme) ? "color:#433422;background:#f4ecd8;" : "dark".equals(colorScheme) ? "color:#ffffff;background:#211712;" : "color:#211712;background:#ffffff;")
          .append("max-width:640px;margin:0 auto;padding:24px ").append(Math.max(8, Math.min(48, padding))).append("px;}")
          .append("h1{font-size:26px;line-height:1.3;margin:0 0 8px;}")
          .append("h2{font-size:20px;line-height:1.3;margin:24px 0 8px;}")
          .append("p{margin:0 0 16px;}")
          .append(".note{font-size:14px;color:#5c4a3d;border-bottom:1px solid #e3cdb4;padding-bottom:12px;margin-bottom:20px;}")
          .append("sepia".equals(colorScheme) ? "" : "@media (prefers-color-scheme: dark){body{color:#ffffff;background:#211712;}.note{color:#e3cdb4;}}")
          .append("</style></head><body>")
          .append("<h1>").append(escape(article.title)).append("</h1>")
          .append("<p class=\"note\">Reader view — text only. Images, tables and interactive content ")
          .append("from the original page are not shown here.</p>");

        // Heading entries lose their 3-character "## " marker and become h2, and everything else
        // becomes a p. Every text goes through escape because plainText decoded entities back into
        // raw characters.
        for (String p : article.paragraphs) {
            if (p.startsWith("## ")) {
                sb.append("<h2>").append(escape(p.substring(3))).append("</h2>");
            } else {
                sb.append("<p>").append(escape(p)).append("</p>");
            }
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    // --- extraction internals --------------------------------------------

    /** Remove scripts/styles/comments so their text never reaches the reader. */
    static String stripUnwanted(String html) {
        // The \1 backreference requires the closing tag to carry the same name, and non-greedy
        // matching ends each removal at the first such close. Replacing with a space rather than
        // nothing keeps the words on either side apart.
        String s = SCRIPT.matcher(html).replaceAll(" ");
        s = COMMENT.matcher(s).replaceAll(" ");
        return s;
    }

    /** Best text scope: first {@code <article>}, else {@code <main>}, else {@code <body>}, else all. */
    static String scopedText(String html) {
        // Only the first match of each kind is used. The non-greedy pattern ends the scope at the
        // first matching closing tag.
        Matcher m = ARTICLE.matcher(html);
        if (m.find()) return m.group();
        m = MAIN.matcher(html);
        if (m.find()) return m.group();
        m = BODY.matcher(html);
        if (m.find()) return m.group();
        // With no article, main or body match, the whole cleaned page becomes the scope.
        return html;
    }

    /** The page title: first {@code <h1>} text, else {@code <title>}, else a generic label. */
    static String titleOf(String cleaned, String scope) {
        // The h1 is looked up inside the scope, but the title element is looked up in the full
        // cleaned page, because scoping to body or below cuts the head away.
        Matcher h1 = H1.matcher(scope);
        if (h1.find()) {
            String t = plainText(h1.group(1));
            if (!t.isEmpty()) return t;
        }
        Matcher tt = TITLE_TAG.matcher(cleaned);
        if (tt.find()) {
            String t = plainText(tt.group(1));
            if (!t.isEmpty()) return t;
        }
        // Fallback when neither source yields non-empty text after plainText, for example an h1
        // that holds only an image tag.
        return "Article";
    }

    /** Ordered paragraphs/headings with de-tagged, whitespace-collapsed, entity-decoded text. */
    static List<String> paragraphsOf(String scope) {
        List<String> out = new ArrayList<>();
        // BLOCK matches p, h2 and h3 in document order, and the backreference makes each close tag
        // match its open tag. h1 is not collected, so the title chosen by titleOf is not repeated
        // in the body.
        Matcher m = BLOCK.matcher(scope);
        while (m.find()) {
            // Lower-casing lets <P> and <p> take the same branch.
            String tag = m.group(1).toLowerCase(Locale.US);
            String text = plainText(m.group(2));
            if (text.isEmpty()) continue;
            // Drop very short <p> (likely nav crumbs, captions, footers); keep real prose.
            if ("p".equals(tag)) {
                // Prose shorter than 40 characters after cleanup is dropped, so a 25-character
                // line never counts toward MIN_PARAGRAPHS or MIN_TEXT_CHARS. Headings have no
                // length floor.
                if (text.length() < 40) continue;
                out.add(text);
            } else {
                // Headings carry a ## marker so they're identifiable by render() and
                // excluded from the prose-volume checks in extract().
                out.add("## " + text);
            }
        }
        return out;
    }

    /** Strip tags, decode common entities, collapse whitespace. */
    static String plainText(String html) {
        if (html == null) return "";
        // Tags become spaces so that words in adjacent inline elements stay apart; the whitespace
        // collapse at the end removes the extra spaces.
        String s = TAG.matcher(html).replaceAll(" ");
        // Only these named entities and &#39; are decoded. Any other entity, including other
        // numeric references, stays as literal text and is escaped again by render. &amp; comes
        // last, so "&amp;lt;" gives the literal text "&lt;".
        s = s.replace("&nbsp;", " ")
             .replace("&lt;", "<")
             .replace("&gt;", ">")
             .replace("&quot;", "\"")
             .replace("&#39;", "'")
             .replace("&rsquo;", "'")
             .replace("&lsquo;", "'")
             .replace("&rdquo;", "\"")
             .replace("&ldquo;", "\"")
             .replace("&mdash;", "—")
             .replace("&ndash;", "–")
             .replace("&amp;", "&");
        // Collapses every run of whitespace, including those left by removed tags and &nbsp;, to
        // one space and then trims. A fragment made only of markup becomes the empty string, which
        // callers treat as absent.
        return s.replaceAll("\\s+", " ").trim();
    }

    /** Minimal HTML escape for text inserted into the reader document (XSS guard). */
    static String escape(String s) {
        if (s == null) return "";
        // & is replaced first so that the ampersands introduced by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
