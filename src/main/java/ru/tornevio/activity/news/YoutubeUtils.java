package ru.tornevio.activity.news;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.GetYoutubeLinkCommand;

public class YoutubeUtils {

    private Context context;
    private int imageWidthInPx;
    /**
     * Image width times 0.37. For a 360 dp screen this is 309 × 0.37, which gives 114.
     */
    private int divHeightInPx;

    public YoutubeUtils(Context context) {
        this.context = context;
        imageWidthInPx = getImageWidth(context);
        divHeightInPx = getDivHeight(imageWidthInPx);
    }

    /**
     * Non-greedy with DOTALL, so each <object> is captured on its own even across lines, and a
     * nested object ends at the first closing tag.
     */
    public List findOldVideosYouTube(String s) {
        String subjectString = s;
        Pattern regex = Pattern.compile("<object(.+?)</object>", Pattern.DOTALL);
        Matcher regexMatcher = regex.matcher(subjectString);
        List<String> tagValues = new ArrayList<String>();
        while (regexMatcher.find()) {
            String match = regexMatcher.group(1);
            tagValues.add("<object" + match + "</object>");
        }
        return tagValues;
    }

    /**
     * Same matching as findOldVideosYouTube, applied to <iframe> elements.
     */
    public List findNewVideosYouTube(String s) {
        String subjectString = s;
        Pattern regex = Pattern.compile("<iframe(.+?)</iframe>", Pattern.DOTALL);
        Matcher regexMatcher = regex.matcher(subjectString);
        List<String> tagValues = new ArrayList<String>();
        while (regexMatcher.find()) {
            String match = regexMatcher.group(1);
            tagValues.add("<iframe" + match + "</iframe>");
        }
        return tagValues;
    }


    /**
     * Uses String.replace, so all identical copies of an embed go on its first pass. Iframes are
     * handled before objects, so an object holding an already replaced iframe no longer matches
     * its own stored text. A duplicate entry still triggers another thumbnail lookup.
     */
    public String removeVideosYouTube(List<String> tagNewValues, List<String> tagOldValues, String text) throws IOException, JSONException {
        for (String s : tagNewValues) {
            String id = getYoutubeVideoId(s);
            String value;
            if (!id.isEmpty()) {
                value = formatYoututbeVideoDiv(id, divHeightInPx, getYoutubeImageLinks(id));
                text = text.replace(s, value);
            } else {
                text = text.replace(s, "");
            }
        }
        for (String s : tagOldValues) {
            String id = getYoutubeVideoId(s);
            String value;
            if (!id.isEmpty()) {
                value = formatYoututbeVideoDiv(id, divHeightInPx, getYoutubeImageLinks(id));
                text = text.replace(s, value);
            } else {
                text = text.replace(s, "");
            }
        }
        return text;
    }

    /**
     * The greedy '^.*' makes the last marker in the tag win. Group 8 is the text after that
     * marker, up to '#', '&' or '?'. This text can run past the URL, so it is cut at the first
     * space and its quotes are removed: 'embed/abc123" width="560"></iframe>' gives 'abc123'. A
     * tag with a line break cannot match, because '.' excludes newlines here, so its id is empty.
     */
    private String getYoutubeVideoId(String youtubeUrl) {
        String video_id = "";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0) {
            String expression = "^.*((youtu.be\\/)|(v/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??(v=)?([^#\\&\\?]*).*";
            CharSequence input = youtubeUrl;

            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(8);
                if (groupIndex1 != null) video_id = groupIndex1;
            }
            String[] arr = video_id.split(" ");
            if (arr.length > 0)
                video_id = arr[0].replaceAll("\"", "");
            else
                video_id = new String();
        }
        return video_id;
    }

    public String replaceIFrameToDiv(String data) {
        String youtubeDiv = "<div style=\"width:100%; position:relative;\" ><div class=\"image\"><img class=\"srcimg\" src=\"$2\"/></div><a href=\"youtube://$2\" class=\"play_button\"></a></div>";
        return data.replaceAll("<iframe src=\\\"(.*youtube.com\\/embed\\/([A-Za-z0-9_-]+)).*?<\\/iframe>", youtubeDiv);
    }

    private String formatYoututbeVideoDiv(String id, int divHeightInPx, String videoData) {
        String youtubeDiv = "<div style=\"width:100%; position:relative;\" ><div class=\"image\"><img class=\"srcimg\" src=\"[[youtube]]\"/></div><a href=\"youtube://[[youtubeid]]\" class=\"play_button\"></a></div>";

        if (videoData == null) {
            youtubeDiv = youtubeDiv.replace("[[youtube]]", "file:///android_res/raw/spinner.png")
                    .replace("[[visibility]]", "youtube_invisible.png");
        } else {
            youtubeDiv = youtubeDiv.replace("[[youtube]]", videoData)
                    .replace("[[visibility]]", "youtube.png");
        }
        return youtubeDiv.replace("[[main_div_height]]", "" + divHeightInPx).replace("[[youtubeid]]", id);
    }

    /**
     * Reads the RESULT entry of the executor's returned object. It may be null, and
     * formatYoututbeVideoDiv handles that case.
     */
    private String getYoutubeImageLinks(String youtubeId) {
        GetYoutubeLinkCommand command = new GetYoutubeLinkCommand(youtubeId);
        return (String) new CommandExecutor().executeCommand(context, command).getSerializable("RESULT");
    }

    private int getDivHeight(int width) {
        int height = (int) (width * 0.37);
        return height;
    }

    private int getImageWidth(Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        float result = dm.widthPixels / dm.density;
        int width = (int) (result * 0.86);
        return width;
    }


}
