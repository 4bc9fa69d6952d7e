/*
 * Helpers for the video screens: they pull embedded YouTube blocks out of HTML, derive a video id
 * and a preview image from them, size preview elements from the screen width, and refresh stored
 * video records from a channel feed. The held Context backs the toast, the display metrics, the
 * command run that fetches preview links and the database helper. The default SharedPreferences
 * decide whether previews are shown. A typical path runs findNewVideosYouTube and
 * findOldVideosYouTube over one HTML string, then passes both lists to getVideoPrevImage, which
 * calls getYoutubeVideoId and getYoutubeImageLinks for each block. updateVideoData downloads one
 * JSON page and writes each entry through saveInDB.
 */
package ru.tornevio.activity.videos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetYoutubeLinkCommand;
import ru.tornevio.data.YouTubeVideoData;
import ru.tornevio.db.DatabaseHelper;
import ru.tornevio.db.dao.YouTubeVideoDao;
import ru.tornevio.exception.InternetConnectionException;

public class VideoUtils {

    private final SharedPreferences sharedPreferences;
    private Context context;

    public VideoUtils(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String convertStreamToString(InputStream is){
        // The \\A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream has no token and yields an empty string.
        Scanner s=new Scanner(is).useDelimiter("\\A");
        return s.hasNext()?s.next():new String();
    }

    public List findOldVideosYouTube(String src){
        // Non-greedy .+? with DOTALL stops at the first closing tag, even across line breaks, so
        // each object element becomes its own entry; the tag text is rebuilt around group 1
        // because the pattern captures only the inner part.
        Pattern regex = Pattern.compile("<object(.+?)</object>", Pattern.DOTALL);
        Matcher regexMatcher = regex.matcher(src);
        List<String> tagValues = new ArrayList<String>();
        while (regexMatcher.find()) {
            String match = regexMatcher.group(1);
            System.out.println("removeVideosYouTube match[" + match + "]");
            tagValues.add("<object" + match + "</object>");
        }

        return tagValues;
    }

    public List findNewVideosYouTube(String src){
        // Same scan as findOldVideosYouTube but for iframe embeds; text without a match gives an
        // empty list.
        Pattern regex = Pattern.compile("<iframe(.+?)</iframe>", Pattern.DOTALL);
        Matcher regexMatcher = regex.matcher(src);
        List<String> tagValues = new ArrayList<String>();

        while (regexMatcher.find()) {
            String match = regexMatcher.group(1);
            System.out.println("removeVideosYouTube match[" + match + "]");
            tagValues.add("<iframe" + match + "</iframe>");
        }

        return tagValues;
    }

    public String[] getVideoPrevImage(List<String> tagNewValues, List<String> tagOldValues){
        // Previews are shown unless the showImage preference has been set to false.
        boolean showImages = sharedPreferences.getBoolean("showImage", true);

        String imageSrc = "";
        String videoId = "";
        String iconSrc = "youtube.png";
        String imageUrl;

        // Получаем ссылку на изображение для видео YouTube
        for(String currentBlock: tagNewValues){
            videoId = this.getYoutubeVideoId(currentBlock);
            imageUrl = "spinner.PNG";
            try {
                imageUrl = this.getYoutubeImageLinks(videoId);
            }catch (Exception e){
                // A failed lookup leaves the spinner placeholder as the image and switches the
                // icon for the rest of the call, even if later blocks succeed.
                iconSrc = "youtube_invisible.png";
            }

            imageSrc = imageUrl;
        }
        for(String currentBlock: tagOldValues){
            videoId = this.getYoutubeVideoId(currentBlock);
            imageUrl = "spinner.PNG";
            try {
                imageUrl = this.getYoutubeImageLinks(videoId);
            }catch (Exception e){
                iconSrc = "youtube_invisible.png";
            }

            imageSrc = imageUrl;
        }

        // Result layout: index 0 is the video id, 1 the image source, 2 the icon; with previews
        // disabled, the placeholder image and hidden icon are used whatever the lookups returned,
        // though the lookups still run.
        String[] videoData = new String[3];
        videoData[0] = videoId;
        if(showImages) {
            videoData[1] = imageSrc;
            videoData[2] = iconSrc;
        }else{
            videoData[1] = "spinner.PNG";
            videoData[2] = "youtube_invisible.png";
        }

        return videoData;
    }

    public String getYoutubeVideoId(String youtubeUrl)
    {
        String video_id="";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0) {
            // Group 8 is the id: the text after a marker such as embed/, v/ or watch? (with an
            // optional ?v=) up to the next #, & or ?. Because matches() must cover the whole input
            // and . does not cross line breaks here, a block containing a newline gives no id.
            String expression = "^.*((youtu.be"+ "\\/)" +
                    "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??(v=)?([^#\\&\\?]*).*";
            CharSequence input = youtubeUrl;
            Pattern pattern = Pattern.compile(expression,
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(8);
                if(groupIndex1!=null)
                    video_id = groupIndex1;
            }

            video_id = video_id.split(" ")[0].replaceAll("\"", "");
        }
        return video_id;
    }


    public void showToast(int strId) {
        Toast toast = Toast.makeText(context, context.getString(strId), Toast.LENGTH_SHORT);
        toast.show();
    }

    public  int getImageWidth(){
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Dividing pixels by density gives the width in dp, and 86% of it is the image width; e.g.
        // 1080 px at density 3.0 gives 360 dp, and (int) 309.6 = 309.
        float px = dm.widthPixels/dm.density;

        return (int) (px*0.86);
    }

    public int getImageHeight(int WidthInPx){
        // Height is 52% of the width, truncated: a width of 309 gives 160.
        return (int) (WidthInPx*0.52);
    }

    public int getDivHeight(int WidthInPx){
        return (int) (WidthInPx*0.37);
    }

    /**
     * These ratios also truncate toward zero; with a width of 309 the button is 61 wide, and with
     * an image height of 160 the top margin is 64.
     */
    public int getPlayBtnWidth(int WidthInPx){
        return (int) (WidthInPx*0.2);
    }

    public int getPlayBtnHeight(int HeightInPx){
        return (int) (HeightInPx*0.25);
    }

    public int getPlayBtnMarginTop(int ImageHeightInPx){
        return (int) (ImageHeightInPx*0.40);
    }

    public String intToString(int num){
        return ""+num;
    }

    /**
     * Fetches one page of the channel feed, with the page size and the start index last_index
     * substituted into the URL template, and saves each entry. The request blocks, so on Android
     * it must run off the main thread; a missing feed or entry key throws JSONException.
     */
    public void updateVideoData(int last_index) throws IOException, JSONException, ClassNotFoundException, SQLException {
        // table is rebuilt on every call, so the update branch only runs when the same id string
        // appears twice in one response; the first record then takes the later comment and view
        // counts and is saved again.
        HashMap<String, YouTubeVideoData> table = new HashMap<String, YouTubeVideoData>();

        String infoLink = String.format(VideoConstants.YOUTUBE_CHANNEL_URL, VideoConstants.FIELD_RESULTS_COUNT_VAL, last_index);

        // Подготовка запроса на сервер
        StringBuilder url = new StringBuilder(infoLink);
        HttpGet get = new HttpGet(url.toString());

        // Получение данных
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(get);
        HttpEntity entity = response.getEntity();
        String data = EntityUtils.toString(entity);

        // Преобразование в JSON
        JSONObject object = new JSONObject(data);
        JSONObject feed = object.getJSONObject("feed");
        JSONArray entryArray = feed.getJSONArray("entry");

        for(int i = 0; i < entryArray.length(); i++)
        {
            YouTubeVideoData dataYouTube = new YouTubeVideoData((JSONObject)entryArray.get(i));

            // Если текущий id видео не существует, то занесем в БД, иначе обновим запись
            String strId = dataYouTube.getIdStr();

            if(!table.containsKey(strId)){
                // Сохранение в базе данных
                saveInDB(dataYouTube);

                table.put(strId, dataYouTube);
            }
            else{
                YouTubeVideoData localData = table.get(strId);
                localData.setJsonCommentsSize(dataYouTube.getJsonCommentsSize());
                localData.setJsonViewsCount(dataYouTube.getJsonViewsCount());

                saveInDB(localData);
            }
        }
    }

    /**
     * Сохраняет информацию о видео в базу данных SQLite
     */
    private void saveInDB(YouTubeVideoData data) throws SQLException {
        // Подготавливаем доступ к БД
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            YouTubeVideoDao youTubeVideoDao = helper.getYouTubeVideoDao();

            // Добавляем запись
            youTubeVideoDao.createOrUpdate(data);
        } finally {
            // Each getHelper is paired with releaseHelper in finally, so ORMLite's helper usage
            // count stays balanced even when createOrUpdate throws.
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Возвращает ссылку на изображение предпросмотра видео
     */
    private String getYoutubeImageLinks(String videoId) {
        GetYoutubeLinkCommand command = new GetYoutubeLinkCommand(videoId);
        Bundle result = new CommandExecutor().executeCommand(context, command);
        // A connection error reported by the command becomes the unchecked
        // InternetConnectionException, which getVideoPrevImage catches so it can fall back to its
        // placeholders; otherwise the link is read from the RESULT key.
        if (result.containsKey("CODE") && result.get("CODE").equals(ErrorProcessor.CONNECTION_ERROR)) {
            throw new InternetConnectionException();
        }
        return (String) result.getSerializable("RESULT");
    }

}
