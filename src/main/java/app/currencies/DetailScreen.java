package app.currencies;

import android.widget.LinearLayout;

// PLACEHOLDER, being written.
final class DetailScreen extends LinearLayout {
    DetailScreen(MainActivity a) { super(a); }
    void setInline(boolean inline) {}
    void render() {}
}
