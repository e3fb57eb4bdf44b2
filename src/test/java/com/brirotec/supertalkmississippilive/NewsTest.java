/*
 * Checks the News page and the post detail. Posts load page by page: the first request asks for
 * page 0, and the scroll listener asks next for page 2. A refresh starts again from the first
 * page, and a tap opens NewsDetailActivity with the post's URL. The detail builds its HTML from
 * the post's image, title, byline and body, embeds a video when the post has one, and leaves out
 * the image when there is none.
 */
package com.brirotec.supertalkmississippilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends AppTest {

    /** Opens a post as News opens it, and gives the page that its WebView shows. */
    private static String postPage(Intent detailIntent) throws Exception {
        // Starts the detail with the very intent News started, as Android would.
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, detailIntent).setup().get();
        final WebView webView = (WebView) detail.findViewById(R.id.news_detail_webview);
        idleUntil("the post", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Scrolls to the last post, as a user reading on does, and gives the number of posts. */
    private static int scrollToTheEnd(News news) {
        // Selecting the last row lets the scroll listener see the end and ask for the next page.
        news.newsListView.setSelection(news.newJSONAdapter.getCount() - 1);
        return news.newJSONAdapter.getCount();
    }

    private static Intent post(String url) {
        return new Intent().putExtra("postUrl", url);
    }

    @Test
    public void postsLoadPageByPageRefreshFromTheFirstAndATapOpensThePost() throws Exception {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        final News news = (News) page(activity, 2);
        // Four posts arrive as page 1, so the listener asks for page 2, giving 8. Each check
        // scrolls again while the rows are still loading.
        idleUntil("two pages", () -> scrollToTheEnd(news) == 8);
        // Eight different titles show that no page was added twice.
        assertEquals(8, distinctTitles(news.newJSONAdapter));
        assertEquals(1, requests("/category/news/page/0/").size());
        assertEquals(1, requests("/category/news/page/2/").size());

        // Refreshing replaces the 8 rows with the first page. The drop resets the listener, so
        // scrolling asks for page 2 once more.
        news.onRefresh();
        idleUntil("the first two pages again", () -> scrollToTheEnd(news) == 8 && requests("/category/news/page/2/").size() == 2);
        assertEquals(2, requests("/category/news/page/0/").size());
        assertTrue(screenViews().contains("NewsMS Current Stories- Android"));

        // Taps the first post, which News starts as an intent carrying its URL.
        news.newsListView.performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        String page = postPage(detailIntent);
        assertTrue(page.startsWith("<img src='http://www.station.example/wp-content/uploads/news-8.png' style='width:100%;'><br />"
                + "<div style='font-size:16;margin:5px 10px;text-align:center;'>Flu season arrives early</div>"
                + "By Health Desk<br />On December 09, 2026<p>Clinics urge shots now.</p>"));
        // A post without a video gets no iframe.
        assertFalse(page.contains("<iframe"));
        assertTrue(screenViews().contains("NewsMS - Flu season arrives early - Android"));
    }

    @Test
    public void postWithAVideoEmbedsItAndOneWithoutAFullImageShowsNone() throws Exception {
        // Opens posts by URL alone, without going through the list.
        String withVideo = postPage(post("http://www.media-portal.example/2026/12/road-funding/"));
        assertTrue(withVideo.contains("<iframe width=\"100%\" src=\"http://www.youtube.com/embed/roadplan2026?modestbranding=1;"));

        String withoutImage = postPage(post("http://www.media-portal.example/2026/12/storm-cleanup/"));
        assertTrue(withoutImage.startsWith("<div style='font-size:16;margin:5px 10px;text-align:center;'>Storm cleanup under way</div>"));
    }
}
