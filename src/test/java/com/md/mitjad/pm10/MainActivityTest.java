/*
 * Drives MainActivity through Robolectric against a local HTTP server, and each test changes the
 * server's answer by assigning page. The tests read the resulting table back through Start's
 * launch, settle and rows helpers. page must be set before launch or a click plus settle, because
 * the downloads flushed then fetch whatever page holds at that moment. The page and expected
 * builders mirror each other: the same station list gives both the HTML served and the rows the
 * table must show, header first.
 */
package com.md.mitjad.pm10;

import static com.md.mitjad.pm10.Start.launch;
import static com.md.mitjad.pm10.Start.rows;
import static com.md.mitjad.pm10.Start.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The header row as Start.rows joins it, with " | " between the six cell texts.
     */
    static final String HEADER = "Mesto | PM10 | SO2 | CO | O3 | NO2";
    /** The page the test server serves; null answers 404. */
    static volatile String page = page("Ljubljana", "Maribor");

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back below. The server starts
            // once, when the class loads, and is never stopped.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Reads page once, so the status and the body come from the same value even if a
                // test reassigns it meanwhile.
                String served = page;
                byte[] body = served == null ? new byte[0] : served.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(served == null ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Publishes the chosen address in the pm10.url property, the same property Start's run
            // line sets by hand.
            System.setProperty("pm10.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (Exception e) {
            // A failure to bind aborts loading the class, so every test fails rather than running
            // without a server.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A page whose third table has two header rows and a row of six cells for each station. */
    static String page(String... stations) {
        // Two empty tables come first, and the third opens with a header row and a one-cell row.
        // Station rows are therefore only reached by skipping to the third table and past its
        // first two rows. For example, page("A") adds one row with the cells A, 1, 2, 3, 4, 5.
        StringBuilder html = new StringBuilder("<table></table><table></table><table><tr><th>a</th></tr><tr><td>b</td></tr>");
        for (String station : stations) {
            html.append("<tr><td>").append(station).append("</td><td>1</td><td>2</td><td>3</td><td>4</td><td>5</td></tr>");
        }
        return html.append("</table>").toString();
    }

    /**
     * Builds the rows the table should show for the same stations: the header, then each name
     * followed by 1 to 5. expected() with no stations is the header alone.
     */
    static String[] expected(String... stations) {
        String[] rows = new String[stations.length + 1];
        rows[0] = HEADER;
        for (int i = 0; i < stations.length; i++) {
            rows[i + 1] = stations[i] + " | 1 | 2 | 3 | 4 | 5";
        }
        return rows;
    }

    /**
     * Throws ClassCastException if the row's background is not a plain ColorDrawable.
     */
    static int background(ViewGroup row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void startShowsHeaderInStoredColours() {
        // commit writes synchronously, so the stored colour is in place before launch creates the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("col", Color.GREEN).commit();
        // With the download answering 404, the table keeps only its header, which is then its last
        // child.
        page = null;
        MainActivity activity = launch();
        TableLayout table = activity.findViewById(R.id.main_table);
        TableRow header = (TableRow) table.getChildAt(table.getChildCount() - 1);
        assertEquals(HEADER, rows(activity).get(0));
        assertEquals(Color.GREEN, ((TextView) header.getChildAt(0)).getCurrentTextColor());
        // Magenta is the complement of the stored green: hue 120 turned by 180 gives 300.
        assertEquals(Color.MAGENTA, background(header));
    }

    @Test
    public void downloadShowsEachStationAndHeaderAloneOnFailure() {
        page = page("Ljubljana", "Maribor", "Celje");
        MainActivity activity = launch();
        assertArrayEquals(expected("Ljubljana", "Maribor", "Celje"), rows(activity).toArray());

        // A 404 must drop the stations shown before and leave the header alone.
        page = null;
        activity.findViewById(R.id.btRefresh).performClick();
        settle();
        assertArrayEquals(expected(), rows(activity).toArray());

        // A single one-cell table, with no third table to read, must also leave only the header.
        page = "<table><tr><td>x</td></tr></table>";
        activity.findViewById(R.id.btRefresh).performClick();
        settle();
        assertArrayEquals(expected(), rows(activity).toArray());

        // A one-cell Skupaj row among the stations must be skipped, since only six-cell rows
        // become stations.
        page = page("Celje").replace("<tr><td>Celje", "<tr><td>Skupaj</td></tr><tr><td>Celje");
        activity.findViewById(R.id.btRefresh).performClick();
        settle();
        assertArrayEquals(expected("Celje"), rows(activity).toArray());
    }

    @Test
    public void choosingPlaceStoresItAndDownloadsAgain() {
        page = page("Ljubljana");
        MainActivity activity = launch();
        page = page("Celje");
        ((Spinner) activity.findViewById(R.id.spin)).setSelection(2);
        settle();
        assertEquals("Celje", activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("place", null));
        assertArrayEquals(expected("Celje"), rows(activity).toArray());
    }

    @Test
    public void pickedColourIsStoredAndPaintsTableAndLink() {
        page = page("Koper");
        MainActivity activity = launch();
        activity.findViewById(R.id.btColor).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first child of the dialog's content frame is the picker's layout, whose children run
        // swatch, alpha, red, green and blue bars, then OK.
        ViewGroup picker = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) picker.getChildAt(3)).setProgress(255); // green, on blue
        picker.getChildAt(5).performClick(); // OK
        settle();

        // Green at 255 over the starting full-alpha blue gives cyan.
        assertEquals(Color.CYAN, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("col", 0));
        TableLayout table = activity.findViewById(R.id.main_table);
        TableRow row = (TableRow) table.getChildAt(table.getChildCount() - 1);
        assertEquals("Koper", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(Color.CYAN, ((TextView) row.getChildAt(5)).getCurrentTextColor());
        // The background is the complement of cyan: hue 180 plus 180 wraps to 0, which is red.
        assertEquals(Color.RED, background(row));
        TextView link = activity.findViewById(R.id.link);
        assertEquals(Color.CYAN, link.getLinkTextColors().getDefaultColor());
    }

    @Test
    public void infoShowsMessage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btMsg).performClick();
        // Idling the main looper lets a toast posted by the click be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsChangedPage() {
        page = page("Kranj");
        MainActivity activity = launch();
        page = page("Trbovlje", "Koper");
        activity.findViewById(R.id.btRefresh).performClick();
        settle();
        assertArrayEquals(expected("Trbovlje", "Koper"), rows(activity).toArray());
    }

    @Test
    public void linkPointsAtArsoPage() {
        TextView link = launch().findViewById(R.id.link);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        // Only the first span is checked; an empty span array throws
        // ArrayIndexOutOfBoundsException here.
        assertEquals("http://www.arso.gov.si/zrak/kakovost%20zraka/podatki/dnevne_koncentracije.html", spans[0].getURL());
    }

    @Test
    public void complementaryColourTurnsHueAndKeepsGrey() {
        float[] hsv = new float[3];
        Color.colorToHSV(MainActivity.getComplementaryColor(Color.HSVToColor(new float[] {200, 0.5f, 0.8f})), hsv);
        // Hue 200 plus 180 wraps to 20, and the tolerances allow for rounding to 8-bit channels.
        assertEquals(20, hsv[0], 1);
        assertEquals(0.5f, hsv[1], 0.01);
        assertEquals(0.8f, hsv[2], 0.01);
        // Grey has no saturation, so turning its hue must give back the same colour.
        assertEquals(Color.GRAY, MainActivity.getComplementaryColor(Color.GRAY));
    }
}
