/*
 * Downloads a web page of air readings, takes its third HTML table and shows its rows in an
 * on-screen table, with a user-chosen text color and that color's hue-opposite as the row
 * background. onCreate restores the color and spinner choice from the "prefs" preferences and
 * builds a header row. It then wires a spinner, a color button and a refresh button, each of which
 * starts a new doIt task, and starts one task itself. doIt downloads on a background thread, and
 * its onPostExecute rebuilds the whole table on the UI thread. The rebuild uses whatever color,
 * compcolor, tlLogStatus and mLink hold at that moment.
 */
package com.md.mitjad.pm10;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {
    /**
     * Read from the "pm10.url" system property, falling back to the fixed page address; every doIt
     * task receives it as params[0].
     */
    private static String url = System.getProperty("pm10.url", "http://www.arso.gov.si/zrak/kakovost%20zraka/podatki/dnevne_koncentracije.html");
    /**
     * Spinner text, restored from the "place" key (empty string if never saved) and saved on each
     * selection; the table-building code here does not read it.
     */
    String place = "Ljubljana";
    /**
     * Text and link color; onCreate replaces this parsed default with the saved "col" value or
     * Color.BLUE.
     */
    int color = Color.parseColor("#3f51b5");
    /**
     * Row background, kept equal to getComplementaryColor(color); both places that change color
     * recompute it immediately after.
     */
    int compcolor = 0;
    ColorPickerDialog colorPickerDialog;
    /**
     * Table that onPostExecute clears and refills; onCreate assigns it before the first task is
     * started.
     */
    TableLayout tlLogStatus;
    TextView mLink=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mLink = findViewById(R.id.link);
        mLink.setLinkTextColor(color);
        if (mLink != null) {
            mLink.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Preferences are read after mLink was colored with the field's initial value, so the link
        // keeps that color until the first onPostExecute resets it.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        //razdeli prihranjene
        color = prefs.getInt("col", Color.BLUE);
        compcolor = getComplementaryColor(color);
        place = prefs.getString("place", "");

        //določi glave tabele
        tlLogStatus = this.findViewById(R.id.main_table);
        // This header is temporary: every onPostExecute removes all TableRow children, this one
        // included, and adds an identical header with the current colors.
        TableRow tr_head = new TableRow(this);
        tr_head.setId(10);
        tr_head.setBackgroundColor(compcolor);
        tr_head.setLayoutParams(new TableLayout.LayoutParams());

        TextView c1 = new TextView(this);
        c1.setId(20);
        c1.setText("Mesto");
        c1.setTextColor(color);
        c1.setPadding(10, 10, 10, 5);
        tr_head.addView(c1);

        TextView c2 = new TextView(this);
        c2.setId(21);
        c2.setText("PM10");
        c2.setTextColor(color);
        c2.setPadding(10, 10, 10, 5);
        tr_head.addView(c2);

        TextView c3 = new TextView(this);
        c3.setId(22);
        c3.setText("SO2");
        c3.setTextColor(color);
        c3.setPadding(10, 10, 10, 5);
        tr_head.addView(c3);

        TextView c4 = new TextView(this);
        c4.setId(23);
        c4.setText("CO");
        c4.setTextColor(color);
        c4.setPadding(10, 10, 10, 5);
        tr_head.addView(c4);

        TextView c5 = new TextView(this);
        c5.setId(24);
        c5.setText("O3");
        c5.setTextColor(color);
        c5.setPadding(10, 10, 10, 5);
        tr_head.addView(c5);

        TextView c6 = new TextView(this);
        c6.setId(25);
        c6.setText("NO2");
        c6.setTextColor(color);
        c6.setPadding(10, 10, 10, 5);
        tr_head.addView(c6);

        tlLogStatus.addView(tr_head, new TableLayout.LayoutParams());
// določi spin
        Spinner spin = this.findViewById(R.id.spin);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { //odpre novi listener
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The choice is written with commit(), which saves synchronously on the UI thread,
                // and then the page is reloaded; an AsyncTask instance can run only once, so each
                // reload creates a new doIt.
                place = parent.getSelectedItem().toString();
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("place", place).commit();

                new doIt().execute(url); //pokliči asinhroni thread (AsyncTask za brskanje po INTERNETU)
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button msgButton = this.findViewById(R.id.btMsg);
        msgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg), Toast.LENGTH_LONG).show();
            }
        });
        Button clButton = this.findViewById(R.id.btColor);

        clButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click, seeded with the current color; the alpha
                // slider allows translucent choices.
                colorPickerDialog = new ColorPickerDialog(MainActivity.this, color);
                colorPickerDialog.setAlphaSliderVisible(true);
                colorPickerDialog.setTitle("Color picker");
                colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int bcolor) {
                        // A new color reaches the views only through a rebuild, so the listener
                        // saves it under "col" and starts a fresh download, which repaints the
                        // header, rows and link.
                        color = bcolor;
                        compcolor = getComplementaryColor(color);
                        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("col", color).commit();
                        new doIt().execute(url); //pokliči asinhroni thread (AsyncTask za brskanje po INTERNETU)
                    }
                });
                colorPickerDialog.show();
            }
        });
        Button btrefresh = this.findViewById(R.id.btRefresh);

        btrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new doIt().execute(url); //pokliči asinhroni thread (AsyncTask za brskanje po INTERNETU)
            }
        });
        // Initial load, started after all listeners are set and tlLogStatus is assigned.
        new doIt().execute(url); //pokliči asinhroni thread (AsyncTask za brskanje po INTERNETU)
    }
    /**
     * Converts to HSV, turns the hue by 180 degrees and converts back with the same saturation and
     * value. Example: Color.BLUE (0,0,255) has hue 240; (240+180)%360 = 60, which gives yellow
     * (255,255,0). HSVToColor(float[]) returns an opaque color, so a translucent pick still gets
     * an opaque background.
     */
    public static int getComplementaryColor(int colorToInvert) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(colorToInvert), Color.green(colorToInvert),
                Color.blue(colorToInvert), hsv);
        hsv[0] = (hsv[0] + 180) % 360;
        return Color.HSVToColor(hsv);
    }

    /**
     * doInBackground does the network work off the UI thread and passes the parsed Document, or
     * null on failure, to onPostExecute, which runs on the UI thread and may touch views.
     */
    public class doIt extends AsyncTask<String, Void, Document> {
        @Override
        protected Document doInBackground(String... params) { //izvedi = brskaj po INTERNETU
            Document doc = null;
            try {
                // Any IOException, including Jsoup's exception for an HTTP error status, is
                // printed and turned into a null result instead of a crash.
                doc = Jsoup.connect(params[0]).get(); //povezava z brskalnikom in branje (JAVA Soup)
            } catch (IOException e) {
                e.printStackTrace();
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) { //najdi ali konstruiraj
            //nastavi barve
            mLink.setLinkTextColor(color);

            // The old rows are removed from the table before the new header and data rows are added.
            int ccnt = tlLogStatus.getChildCount(); //izbriši vsebino tabele
            // Walks backwards so that removing a child does not shift the indexes still to visit;
            // only TableRow children are removed, and other views in the table stay.
            for (int i = ccnt - 1; i >= 0; i--) {
                View v = tlLogStatus.getChildAt(i);
                if (v instanceof TableRow) {
                    tlLogStatus.removeView(v);
                }
            }

            // The header is added before the document check, so a failed download still leaves a
            // headed, empty table.
            TableRow tr_head = new TableRow(MainActivity.this); //določi tabelo I
            tr_head.setId(10);
            tr_head.setBackgroundColor(compcolor);
            tr_head.setLayoutParams(new TableLayout.LayoutParams());

            TextView c1 = new TextView(MainActivity.this);
            c1.setId(20);
            c1.setText("Mesto");
            c1.setTextColor(color);
            c1.setPadding(10, 10, 10, 5);
            tr_head.addView(c1);

            TextView c2 = new TextView(MainActivity.this);
            c2.setId(21);
            c2.setText("PM10");
            c2.setTextColor(color);
            c2.setPadding(10, 10, 10, 5);
            tr_head.addView(c2);

            TextView c3 = new TextView(MainActivity.this);
            c3.setId(22);
            c3.setText("SO2");
            c3.setTextColor(color);
            c3.setPadding(10, 10, 10, 5);
            tr_head.addView(c3);

            TextView c4 = new TextView(MainActivity.this);
            c4.setId(23);
            c4.setText("CO");
            c4.setTextColor(color);
            c4.setPadding(10, 10, 10, 5);
            tr_head.addView(c4);

            TextView c5 = new TextView(MainActivity.this);
            c5.setId(24);
            c5.setText("O3");
            c5.setTextColor(color);
            c5.setPadding(10, 10, 10, 5);
            tr_head.addView(c5);

            TextView c6 = new TextView(MainActivity.this);
            c6.setId(25);
            c6.setText("NO2");
            c6.setTextColor(color);
            c6.setPadding(10, 10, 10, 5);
            tr_head.addView(c6);

            tlLogStatus.addView(tr_head, new TableLayout.LayoutParams());  //napolni predhodno tabelo

            // stran ni bila prenesena
            if (doc == null || doc.select("table").size() < 3) {
                return;
            }

            // Only the third table on the page (index 2) is read; the other tables are ignored.
            Element table = doc.select("table").get(2); //izberi tretjo tabelo za obdelavo
            Elements rows = table.select("tr");

            // Starting at index 2 skips the first two tr elements; a table with two rows or fewer
            // adds nothing.
            for (int i = 2; i < rows.size(); i++) { //zapolni tabelo (celice)
                Element row = rows.get(i);
                // A row with fewer than six td cells is skipped.
                Elements cols = row.select("td");
                // This guard makes cols.get(0) through cols.get(5) below valid; cells past the
                // sixth are dropped, so a row of 8 cells shows its first six.
                if (cols.size() < 6) {
                    continue;
                }
                //nastava barve
                TableRow tr = new TableRow(MainActivity.this);
                // Colors are read when the task finishes, so a color picked during the download is
                // the one applied.
                tr.setBackgroundColor(compcolor);
                tr.setId(100);
                tr.setLayoutParams(new TableRow.LayoutParams());

                TextView c11 =  new TextView(MainActivity.this);
                c11.setId(200);
                // Cells are copied in page order to match the header columns Mesto, PM10, SO2, CO,
                // O3, NO2; text() gives the cell's combined visible text.
                c11.setText(cols.get(0).text());
                c11.setPadding(5,4,5,4);
                c11.setTextColor(color);
                tr.addView(c11);

                TextView c21 =  new TextView(MainActivity.this);
                c21.setId(200);
                c21.setText(cols.get(1).text());
                c21.setPadding(5,4,5,4);
                c21.setTextColor(color);
                tr.addView(c21);

                TextView c31 =  new TextView(MainActivity.this);
                c31.setId(200);
                c31.setText(cols.get(2).text());
                c31.setPadding(5,4,5,4);
                c31.setTextColor(color);
                tr.addView(c31);

                TextView c41 =  new TextView(MainActivity.this);
                c41.setId(200);
                c41.setText(cols.get(3).text());
                c41.setPadding(5,4,5,4);
                c41.setTextColor(color);
                tr.addView(c41);

                TextView c51 =  new TextView(MainActivity.this);
                c51.setId(200);
                c51.setText(cols.get(4).text());
                c51.setPadding(5,4,5,4);
                c51.setTextColor(color);
                tr.addView(c51);

                TextView c61 =  new TextView(MainActivity.this);
                c61.setId(200);
                c61.setText(cols.get(5).text());
                c61.setPadding(5,4,5,4);
                c61.setTextColor(color);
                tr.addView(c61);

                tlLogStatus.addView(tr, new TableLayout.LayoutParams()); //napolni vrsto tabele
            }
        }
    }
}
