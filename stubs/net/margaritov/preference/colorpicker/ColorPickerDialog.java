// Stand-in for the colour picker library's ColorPickerDialog, which no reachable registry serves:
// sliders for alpha, red, green and blue, a swatch of the colour being made, and OK to hand it on.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * This stub offers plain alpha, red, green and blue sliders with an OK button. The library's
 * dialog instead uses a saturation-value square and a hue bar, and confirms when the new-colour
 * panel is tapped.
 */
public class ColorPickerDialog extends Dialog {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final SeekBar[] bars = new SeekBar[4]; // alpha, red, green, blue
    private final View swatch;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 80);
        for (int i = 0; i < 4; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(initialColor >>> (24 - 8 * i) & 0xff);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            layout.addView(bars[i]);
        }
        swatch.setBackgroundColor(initialColor);
        setAlphaSliderVisible(false);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onColorChanged(getColor());
                }
                dismiss();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    public void setAlphaSliderVisible(boolean visible) {
        bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private int getColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }
}
