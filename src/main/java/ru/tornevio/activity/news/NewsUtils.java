/*
 * Builds the full HTML page for one post and routes taps on the links inside that page. The
 * constructor works out every size from the display once and loads the raw HTML template.
 * newsObjectToHtmlContent then only fills [[...]] placeholders: stylesheet links chosen from
 * preferences, the escaped title and author, a relative date, the processed body and a tags table.
 * The body goes first through YoutubeUtils, which turns embeds into thumbnail blocks, then through
 * link retargeting, then through image handling set by the showImage preference. processUrl picks
 * a target by URL shape: the player, a tag listing, the image slider, a post inside the app, or
 * the browser.
 */
package ru.tornevio.activity.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.tornevio.R;
import ru.tornevio.activity.ImageViewSliderActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.activity.TagNewsActivity;
import ru.tornevio.activity.videos.youtube.PlayerViewActivity;
import ru.tornevio.dto.AuthorDto;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.SLog;

public class NewsUtils {

    /**
     * Held as an Activity because every Intent built in processUrl, openInBrowser and
     * startActivity is started from it.
     */
    private Activity context;
    final SharedPreferences sharedPreferences;
    private YoutubeUtils youtubeUtils;
    /**
     * Despite the Px suffix, these sizes are display pixels divided by density, which gives dp.
     * They are computed once in the constructor.
     */
    private int imageWidthInPx;
    private int viewWidth;
    private int viewHeight;
    private int imageHeightInPx;
    private int btnWidthInPx;
    private int btnHeightInPx;
    private int btnMarginTopInPx;
    private String newsHtmlTemplate;

    public NewsUtils(Activity context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        youtubeUtils = new YoutubeUtils(context);
        // Worked example: a screen 1080 px wide at density 3.0 is 360 dp wide. The image is then
        // 309 wide and 160 high, and the play button is 61 by 40 with a top margin of 72.
        imageWidthInPx = getImageWidth(context);
        viewWidth = getViewWidth(context);
        viewHeight = getViewHeight(context);
        imageHeightInPx = getImageHeight(imageWidthInPx);
        btnWidthInPx = getPlayBtnWidth(imageWidthInPx);
        btnHeightInPx = getPlayBtnHeight(imageHeightInPx);
        btnMarginTopInPx = getPlayBtnMarginTop(imageHeightInPx);
        // Reading the template once here keeps resource I/O out of per-post rendering.
        // String.replace returns new strings, so each render leaves this text unchanged.
        newsHtmlTemplate = convertStreamToString(context.getResources().openRawResource(R.raw.index));

    }

    /**
     * The \A delimiter matches only at the start of input, so the single token is the whole
     * stream, read with the platform default charset. An empty stream yields an empty string.
     */
    public String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : new String();
    }


    /**
     * Any exception inside the try block, a date parse failure included, makes this return null,
     * so callers must handle a missing page.
     */
    public String newsObjectToHtmlContent(PostDto newsItem) {
        SLog.d("POSTLOAD", "Start newsObjectToHtmlContent "+newsItem.getId());
        String s;
        try {
            SLog.d("POSTLOAD", "Start convertStreamToString "+newsItem.getId());
            String htmlContent = newsHtmlTemplate;
            SLog.d("POSTLOAD", "Finish convertStreamToString "+newsItem.getId());

            SLog.d("POSTLOAD", "Start Apply preferences "+newsItem.getId());
            // unjustify.css is added unless alignText is on, and alignText defaults to off, so it
            // is added by default. largefont.css is added only when largeFont is on.
            String unJustifyBlock = new String();
            if (!sharedPreferences.getBoolean("alignText", false))
                unJustifyBlock += "<link rel=\"stylesheet\" href=\"unjustify.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
            if (sharedPreferences.getBoolean("largeFont", false))
                unJustifyBlock += "<link rel=\"stylesheet\" href=\"largefont.css\" type=\"text/css\" media=\"screen\" charset=\"utf-8\">";
            SLog.d("POSTLOAD", "Finish Apply preferences "+newsItem.getId());

            AuthorDto authorDto = newsItem.getAuthor();
            // An absent author leaves an empty string rather than null, because String.replace
            // throws on a null replacement.
            String author = new String();
            if (authorDto != null) {
                author = escapeHtml(authorDto.getName());
            }

            String tags = newsItem.getTags();
            SLog.d("POSTLOAD", "Start processData "+newsItem.getId());
            // The body is HTML, so it is transformed here but not escaped, unlike the title and
            // author.
            String processedContent = processData(newsItem.getContent(), newsItem.getId());
            SLog.d("POSTLOAD", "Finish processData "+newsItem.getId());
            SLog.d("POSTLOAD", "Start replace actions "+newsItem.getId());
            htmlContent = htmlContent.replace("[[unjustify]]", unJustifyBlock);
            htmlContent = htmlContent.replace("[[title]]", escapeHtml(newsItem.getTitle()));
            // Parsed with the default locale and time zone. A value not in yyyy-MM-dd HH:mm:ss
            // form throws ParseException, and the catch turns that into a null result.
            Date dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newsItem.getDate());
            htmlContent = htmlContent.replace("[[date]]", getDate(dateTime));
            SLog.d("HITECHE", "News author"+author);
            // [[content]] is filled before the size placeholders below, so any of those
            // placeholders inside the post body get filled too.
            htmlContent = htmlContent.replace("[[author]]", author).replace("[[content]]", processedContent);
            htmlContent = htmlContent.replace("[[btnimg_width]]", "" + btnWidthInPx);
            htmlContent = htmlContent.replace("[[btnimg_height]]", "" + btnHeightInPx);
            htmlContent = htmlContent.replace("[[btnimg_margin_top]]", "" + btnMarginTopInPx);
            htmlContent = htmlContent.replace("[[main_img_width]]", "" + imageWidthInPx);
            htmlContent = htmlContent.replace("[[main_img_height]]", "" + imageHeightInPx);
            // Also drops a width/height pair that directly precedes onerror. For example,
            // 'width="640" height="360" onerror=...' becomes 'onerror=...'.
            htmlContent = htmlContent.replace("[[body_height]]", "" + viewHeight + "px").replaceAll("(width=\"\\d+\" height=\"\\d+\") (?=onerror)", "");

            // A 'height="Npx" width="Npx" ' pair right after 'script ' is rewritten to the main
            // image size. For example, it becomes 'width="309px" height="160px"' on a 360 dp
            // screen.
            htmlContent = htmlContent.replaceAll("(?<=script )(height=\\\"\\d+px\\\" width=\\\"\\d+px\\\") ", "width=\"" + imageWidthInPx + "px\" height=\"" + imageHeightInPx + "px\"");
            String tagsHtml = "";
            // Tags arrive as one ';'-separated string. If it is null or empty there is no table,
            // and [[tags]] becomes empty.
            if( tags != null && !tags.isEmpty() ){
                tagsHtml = "<tr><td class=\"tags_label\">Метки: </td><td class=\"tags_container\">";
                // String.split drops trailing empty pieces, so "a;b;" yields two links.
                String tagArray[] = tags.split(";");
                for(int i = 0; i< tagArray.length; i++) {
                    // The label and the link both start from text with markup stripped. The label
                    // is HTML-escaped, while the href part is URL-encoded instead.
                    String tag = escapeHtml(tagArray[i]);
                    // The link carries the tag URL-encoded, as processUrl decodes it.
                    tagsHtml+="<a href='tag://"+URLEncoder.encode(Jsoup.parse(tagArray[i]).text(), "UTF-8")+"'>"+tag+"</a> ";
                }
                tagsHtml+="</td></tr>";
                tagsHtml = "<table class=\"tags\">"+tagsHtml+"</table>";

            }
            s = htmlContent.replace("[[tags]]", tagsHtml);
            SLog.d("POSTLOAD", "Finish replace actions "+newsItem.getId());
        } catch (Exception e) {
            SLog.d("HITECH", e.getMessage());
            s = null;
        }
        return s;
    }

    /**
     * Jsoup first strips markup and decodes entities, then the five special characters are encoded
     * once. So "a &amp; b" comes out as "a &amp; b", not "&amp;amp;". Null in gives null out.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        String plain = Jsoup.parse(text).text();
        StringBuilder sb = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A date with the same year and day of year as now gives the "today" label plus HH:mm. The day
     * before, within the same year, gives "yesterday". Anything else gives "dd MMM yyyy, HH:mm" in
     * the default locale. date_format takes the label and then the time, so a post from 14:05
     * today becomes format(date_format, today, "14:05").
     */
    private String getDate(Date date){
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        Calendar cal2 = Calendar.getInstance();
        String dateFormat = context.getText(R.string.date_format).toString();
        if(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if(cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) ) {
                return String.format(dateFormat, context.getText(R.string.date_today), new SimpleDateFormat("HH:mm").format(date) );
            }else if(cal1.get(Calendar.DAY_OF_YEAR)+1 == cal2.get(Calendar.DAY_OF_YEAR)) {
                return String.format(dateFormat, context.getText(R.string.date_yesterday), new SimpleDateFormat("HH:mm").format(date) );
            }
        }
        return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
    }

    /**
     * Video embeds are swapped first, so the image pass that follows also sees the thumbnail img
     * tags (class srcimg) those blocks add.
     */
    private String processData(String newsItemContent, Integer id) throws IOException, JSONException {
        SLog.d("TEXTBEFORE", newsItemContent);
        List<String> tagNewValues = youtubeUtils.findNewVideosYouTube(newsItemContent);
        List<String> tagOldValues = youtubeUtils.findOldVideosYouTube(newsItemContent);
        String s = youtubeUtils.removeVideosYouTube(tagNewValues, tagOldValues, newsItemContent);
        SLog.d("TEXTBEFORE", s);
        s = removeShellImageLinks(s);
        boolean showImages = sharedPreferences.getBoolean("showImage", true);
        return removeImages(s, showImages);
    }
    /**
     * Takes the last '/' segment and cuts it at its first '.'. For example, "/news/some-post.html"
     * gives "some-post". split drops trailing empty pieces, so "/a/b/" gives "b".
     */
    public static String getNewsTagFromPath(String path){
        String[] parts = path.split("\\/");
        String lastPiece = parts[parts.length-1];
        String[] parts2 = lastPiece.split("\\.");
        String result = parts2[0];
        return result;
    }
    public void processUrl(String url, PostDto previousPost){
        if(url.startsWith("youtube://")) {
            String id = url.replace("youtube://", "");
            Intent intent = new Intent(context, PlayerViewActivity.class);
            intent.putExtra("EXTRA_VIDEO_ID", id);
            context.startActivity(intent);
        } else if(url.startsWith("tag://")) {
            String tag = url.replace("tag://", "");
            Intent intent = new Intent(context, TagNewsActivity.class);
            try {
                // This reverses the URLEncoder.encode done when the tag link was built. If the
                // charset is unsupported, the tap is ignored.
                tag = URLDecoder.decode(tag, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            SLog.d("HITECH", "sending previous post "+previousPost.getId());
            intent.putExtra("TAG_NAME", tag);
            intent.putExtra("POST_FROM", previousPost);
            context.startActivity(intent);
        } else {
            String urlString = url.toString();
            if (isImageLink(urlString)) {
                SLog.d("HITECH", "imageUrl: " + url);
                Intent intent= new Intent(context, ImageViewSliderActivity.class);
                intent.putExtra("EXTRA_IMAGE_URL", url);
                intent.putExtra("POST_FROM", previousPost);
                context.startActivity(intent);
            } else if (isTorneVioLink(urlString)){
                // Site links that go through /goto/ open in the browser instead of being parsed as
                // posts.
                if(urlString.contains("/goto/")) {
                    openInBrowser(url);
                }else {
                    executeLink(url);
                }
            } else {
                openInBrowser(url);
            }
        }
    }


    /**
     * A plain substring test on the whole URL, not only on its host.
     */
    public boolean isTorneVioLink(String url){
        return ( url.contains("hi-news.ru") );
    }
    /**
     * A case-sensitive suffix test, so ".JPG", or a query after the extension, does not count as
     * an image.
     */
    public boolean isImageLink(String url){
        return ( url.endsWith(".jpg") || url.endsWith(".gif") || url.endsWith(".png") || url.endsWith(".jpeg") );
    }

    /**
     * Any app that handles ACTION_VIEW for this URL may receive it.
     */
    public void openInBrowser(String url){
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * With a query, the text after the first "p=" up to the next "&" is the post key. For example,
     * "?p=123&utm_source=x" passes "123". A query with neither "p=" nor "attachment_id=" opens nothing. Without a query, only
     * ".html" paths open in-app, keyed the same way as getNewsTagFromPath. Malformed URLs go to
     * the browser.
     */
    public void executeLink(String url){
        try {
            URL inboundUrl = new URL(url);
            String path = inboundUrl.getPath();
            String query = inboundUrl.getQuery();
            if(query != null) {
                if(query.contains("p=")){
                    String result = query.split("p=")[1].split("&")[0];
                    startActivity(result);
                }else if(query.contains("attachment_id=")) {
                    openInBrowser(url);
                }
            }else if(path.endsWith(".html")){
                String[] parts = path.split("\\/");
                String lastPiece = parts[parts.length-1];
                String[] parts2 = lastPiece.split("\\.");
                String result = parts2[0];
                startActivity(result);
            }else{
                openInBrowser(url);
            }
        } catch (MalformedURLException e) {
            openInBrowser(url);
        }
    }

    /**
     * The key is either a p= value or an .html slug from executeLink, passed as a String under
     * POSTDTO.
     */
    public void startActivity(String val){
        Intent intent = new Intent(context, ShowNewsActivity.class);
        intent.putExtra("POSTDTO", val);
        context.startActivity(intent);
    }


    // Points links that wrap an image at the image itself
    public String removeShellImageLinks(String data) {
        SLog.d("removeShellImageLinks ineer", data);
        // Copies the image src into the enclosing href ($4 replaces $2). No part crosses a tag's end
        // or a quote, so a link that wraps no image keeps its href.
        String Rsltstring = data.replaceAll("(<a[^>]*?href=[\\'\"])([^\\'\"]+?)([\\'\"][^>]*><img[^>]*?src=[\\'\"])([^\\'\"]+?)([\\'\"][^>]*><\\/a>)", "$1$4$3$4$5");
        // For example, '<a href="page.html"><img src="big.jpg"></a>' becomes '<a
        // href="big.jpg"><img src="big.jpg"></a>', which processUrl then treats as an image link.
        SLog.d("removeShellImageLinks result", Rsltstring);
        return Rsltstring;
    }


    /**
     * Display width in dp times 0.86. YoutubeUtils works out the same value for its own sizing.
     */
    private int getImageWidth(Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        float result = dm.widthPixels / dm.density;
        int width = (int) (result * 0.86);
        return width;
    }

    private int getViewWidth(Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        float result = dm.widthPixels / dm.density;
        int width = (int) result;
        return width;
    }

    /**
     * Filled into [[body_height]] with "px" appended.
     */
    private int getViewHeight(Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        float result = dm.heightPixels / dm.density;
        int height = (int) result;
        return height;
    }

    /**
     * A fixed 0.52 ratio of the width. The play-button height and margin are derived from this
     * result.
     */
    private int getImageHeight(int width) {
        int height = (int) (width * 0.52);
        return height;
    }

    private int getPlayBtnWidth(int width) {
        int w = (int) (width * 0.2);
        return w;
    }

    private int getPlayBtnHeight(int height) {
        int h = (int) (height * 0.25);
        return h;
    }

    private int getPlayBtnMarginTop(int imageHeightInPx) {
        int m = (int) (imageHeightInPx * 0.45);
        return m;
    }


    /**
     * With images shown, only an onerror fallback is added to img tags and the markup is kept as
     * it is. With images hidden, Jsoup reparses the content and returns a whole document.
     * Play-button images (class ending btnimg) get youtube_invisible.png, thumbnails (srcimg) get
     * the spinner, and all other images get the no-photo image. Images already pointing at the
     * spinner are left alone.
     */
    private String removeImages(String data, boolean show){
        String s;
        if (!show) {
            Document doc = Jsoup.parse(data);
            Elements els = doc.select("img");
            for (Element el : els) {
                if (el.attributes().get("class").endsWith("btnimg")) {
                    el.attr("src", "youtube_invisible.png");
                } else if (!el.attributes().get("src").endsWith("file:///android_res/raw/spinner.png")) {
                    if (el.attributes().get("class").endsWith("srcimg")) {
                        el.attr("src", "file:///android_res/raw/spinner.png");
                    } else {
                        el.attr("src", "file:///android_res/raw/no_photo.png");
                    }
                }
            }
            s= doc.outerHtml();
        } else {
            // The lookbehind inserts right after '<img ', so '<img src="a.png">' becomes '<img
            // onerror="..." src="a.png">'. Tags written '<IMG' are not touched.
            s = data.replaceAll("(?<=<img )", "onerror=\"this.src='file:///android_res/raw/no_photo.png'\" ");
        }
        return s;
    }

}
