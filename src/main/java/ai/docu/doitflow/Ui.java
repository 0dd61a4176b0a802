/*
 * Builds the app's shared look: color constants, density conversion, cached fonts and asset
 * bitmaps, and factory methods that return ready-styled text views, buttons, cards, rows and a
 * bottom dialog sheet. Most factories build on smaller ones: text styles start from text(), cards
 * and buttons reuse the glass() gradient wrapped in a touch() ripple, and layout helpers such as
 * add() and weighted() attach children with dp margins. Two custom drawables do the drawing: Scene
 * paints a cream fill, a photo from the assets folder and a color overlay, and Icon strokes named
 * line icons on a 24-unit grid scaled to its bounds. Bitmaps and the editorial typeface are loaded
 * once and kept in static fields for the life of the process.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared colors, views and drawables of the warm cream and forest design. */
public final class Ui {
    public static final int CREAM = 0xFFF8F2E9;
    public static final int PAPER = 0xEDFFFBF5;
    public static final int SOFT = 0xFFE9EBD4;
    public static final int LINE = 0xFFE3DFD1;
    public static final int FOREST = 0xFF204B35;
    public static final int OLIVE = 0xFF7E9145;
    public static final int INK = 0xFF173C2C;
    public static final int MUTED = 0xFF797B6C;
    public static final int RED = 0xFFA5543D;
    public static final int LIGHT = 0xFFFFFCF3;
    /**
     * Cache of decoded asset bitmaps keyed by file name under visuals/; every access goes through
     * picture(), which locks this map.
     */
    private static final Map<String, Bitmap> pictures = new HashMap<>();
    /**
     * Loaded lazily by serif(); it stays null until the first call.
     */
    private static Typeface serif;

    private Ui() {
    }

    /**
     * Converts dp to whole pixels with the screen density, rounding to the nearest pixel; at
     * density 2.75, 16dp gives 44px.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the editorial font from assets on the first call and keeps it; if the asset cannot be
     * read, the platform serif family is used and cached instead, so the asset is never retried.
     */
    public static Typeface serif(Context c) {
        if (serif == null) {
            try {
                serif = Typeface.createFromAsset(c.getAssets(), "fonts/editorial.ttf");
            } catch (Exception e) {
                serif = Typeface.create("serif", Typeface.NORMAL);
            }
        }
        return serif;
    }

    /**
     * Returns the cached bitmap or decodes it from the assets folder while holding the lock. A
     * failed load returns null, and the next call tries again, because a thrown exception stores
     * nothing and a null decode result reads back as missing.
     */
    public static Bitmap picture(Context c, String n) {
        synchronized (pictures) {
            Bitmap b = pictures.get(n);
            if (b == null) {
                try (InputStream in = c.getAssets().open("visuals/" + n)) {
                    b = BitmapFactory.decodeStream(in);
                    pictures.put(n, b);
                } catch (Exception ignored) {
                }
            }
            return b;
        }
    }

    /**
     * Plain rounded rectangle in one color; the radius is given in dp and converted here.
     */
    public static GradientDrawable bg(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * Translucent diagonal gradient with a 1dp light border, used as the shared card and button
     * surface.
     */
    public static GradientDrawable glass(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xF5FFFCF6, 0xDBF9F4EA});
        g.setCornerRadius(dp(c, radiusDp));
        g.setStroke(dp(c, 1), 0xEFFFFFFF);
        return g;
    }

    /**
     * Wraps the content in a ripple with a faint forest tint; the null mask means the ripple is
     * bounded by the content drawable.
     */
    public static Drawable touch(Context c, Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf(0x18204B35), content, null);
    }

    public static LinearLayout column(Context c) {
        LinearLayout v = new LinearLayout(c);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    /**
     * Children are centered vertically, so icons and text of different heights line up in one row.
     */
    public static LinearLayout row(Context c) {
        LinearLayout h = new LinearLayout(c);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        return h;
    }

    /**
     * Base for all text helpers: size in sp, kerning on, 3dp extra line spacing, and no font
     * padding, so the margins callers give are the real gaps.
     */
    public static TextView text(Context c, String s, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        t.setLineSpacing(dp(c, 3), 1.0f);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Same as text() in INK, but with the medium sans-serif weight.
     */
    public static TextView heading(Context c, String s, int sp) {
        TextView t = text(c, s, sp, INK);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /**
     * The whole view uses the editorial font, but each run of ASCII letters and digits gets a span
     * with the platform serif family. For "Plan 2!" the spans cover "Plan" and "2", while the
     * space and "!" keep the editorial font. The spanned copy replaces the text set by text(), and
     * the line spacing here overrides text()'s 3dp.
     */
    public static TextView editorial(Context c, String s, int sp) {
        TextView t = text(c, s, sp, INK);
        t.setTypeface(serif(c));
        SpannableString serifText = new SpannableString(s);
        Matcher m = Pattern.compile("[A-Za-z0-9]+").matcher(s);
        while (m.find()) {
            serifText.setSpan(new TypefaceSpan("serif"), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        t.setText(serifText);
        t.setLineSpacing(dp(c, 5), 1.02f);
        return t;
    }

    /**
     * Small muted label with wide letter spacing, for section captions.
     */
    public static TextView eyebrow(Context c, String s) {
        TextView t = text(c, s, 10, MUTED);
        t.setLetterSpacing(0.14f);
        return t;
    }

    public static Button button(Context c, String label, boolean dark, Runnable action) {
        return action(c, label, null, dark, action);
    }

    /**
     * Dark buttons get a forest gradient with a thin stroke and light text; light ones get the
     * glass surface and INK text. Both are forced to a 24dp radius and wrapped in the ripple.
     * Removing the state list animator stops the button's default press animation from changing
     * the elevation set below. The icon, when given, is drawn at 18px before the label, and the
     * Icon's intrinsic size sets its bounds.
     */
    public static Button action(Context c, String label, String icon, boolean dark, Runnable action) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setIncludeFontPadding(false);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(dark ? LIGHT : INK);
        GradientDrawable normal = dark ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF486B3D, 0xFF143D2A}) : glass(c, 24);
        normal.setCornerRadius(dp(c, 24));
        if (dark) {
            normal.setStroke(dp(c, 1), 0x555D7A46);
            b.setBackground(touch(c, normal));
        } else {
            b.setBackground(touch(c, normal));
        }
        b.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10));
        b.setMinHeight(dp(c, 46));
        b.setMinimumHeight(dp(c, 46));
        // Zero minimum width lets short labels produce narrow buttons instead of the platform's
        // default minimum width.
        b.setMinimumWidth(0);
        b.setMinWidth(0);
        b.setStateListAnimator(null);
        b.setElevation(dp(c, dark ? 2 : 1));
        if (icon != null) {
            b.setCompoundDrawablesWithIntrinsicBounds(new Icon(icon, dark ? LIGHT : INK, dp(c, 18)), null, null, null);
            b.setCompoundDrawablePadding(dp(c, 7));
        }
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Round-cornered 44dp square holding a 21dp icon. It sets its own LinearLayout params, so
     * adding it to a LinearLayout without params keeps that size. The description is what
     * accessibility services read, since the button has no text.
     */
    public static View iconButton(Context c, String icon, String description, Runnable action) {
        FrameLayout b = new FrameLayout(c);
        b.setBackground(touch(c, glass(c, 24)));
        b.setElevation(dp(c, 2));
        ImageView image = new ImageView(c);
        image.setImageDrawable(new Icon(icon, INK, dp(c, 21)));
        b.addView(image, new FrameLayout.LayoutParams(dp(c, 21), dp(c, 21), Gravity.CENTER));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)));
        b.setContentDescription(description);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Square brand image, center-cropped; the forest background's corner radius is 24% of the size
     * (40dp gives 9.6dp), and clipping to the outline rounds the bitmap's corners with it.
     */
    public static ImageView logo(Context c, int sizeDp) {
        ImageView image = new ImageView(c);
        image.setImageBitmap(picture(c, "brand.png"));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(bg(FOREST, sizeDp * .24f, c));
        image.setClipToOutline(true);
        image.setElevation(dp(c, 3));
        image.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        image.setContentDescription("Doit Flow");
        return image;
    }

    /**
     * Logo followed by the name and, unless compact, a small tagline below it. The italic serif
     * typeface replaces the editorial font that editorial() set, but the per-run serif spans
     * remain.
     */
    public static LinearLayout brand(Context c, boolean compact) {
        LinearLayout brand = row(c);
        brand.addView(logo(c, compact ? 32 : 40));
        LinearLayout text = column(c);
        TextView name = editorial(c, "Doit Flow", compact ? 21 : 25);
        name.setTypeface(Typeface.create("serif", Typeface.ITALIC));
        add(text, name, 0);
        if (!compact) {
            TextView tagline = text(c, "想到，就做到。", 10, MUTED);
            tagline.setLetterSpacing(0.12f);
            add(text, tagline, 3);
        }
        // -2 is WRAP_CONTENT for both sides; the 11dp left margin separates the text from the
        // logo.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(c, 11);
        brand.addView(text, p);
        return brand;
    }

    /**
     * Small pill label; the 13dp radius with 5dp vertical padding rounds the short ends.
     */
    public static TextView chip(Context c, String label) {
        TextView t = text(c, label, 10, FOREST);
        t.setBackground(bg(SOFT, 13, c));
        t.setPadding(dp(c, 9), dp(c, 5), dp(c, 9), dp(c, 5));
        return t;
    }

    /**
     * Vertical container with 18dp padding on every side, the glass surface and a slight shadow.
     */
    public static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        l.setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18));
        l.setBackground(glass(c, 22));
        l.setElevation(dp(c, 3));
        return l;
    }

    /**
     * Tappable row: a 48dp tinted tile with a 24dp icon, a title and subtitle column that takes
     * all the remaining width, and an olive chevron at the end. The whole row runs the action on
     * tap.
     */
    public static LinearLayout cardRow(Context c, String icon, String title, String subtitle, Runnable action) {
        LinearLayout row = row(c);
        row.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        row.setBackground(touch(c, glass(c, 22)));
        row.setElevation(dp(c, 2));
        FrameLayout tile = new FrameLayout(c);
        tile.setBackground(bg(SOFT, 14, c));
        ImageView image = new ImageView(c);
        image.setImageDrawable(new Icon(icon, FOREST, dp(c, 24)));
        tile.addView(image, new FrameLayout.LayoutParams(dp(c, 24), dp(c, 24), Gravity.CENTER));
        row.addView(tile, new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
        LinearLayout text = column(c);
        add(text, heading(c, title, 15), 0);
        add(text, text(c, subtitle, 11, MUTED), 5);
        // Zero width with weight 1 makes the text column absorb the space left between the icon
        // tile and the chevron.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(c, 13);
        params.rightMargin = dp(c, 8);
        row.addView(text, params);
        ImageView arrow = new ImageView(c);
        arrow.setImageDrawable(new Icon("chevron", OLIVE, dp(c, 18)));
        row.addView(arrow, new LinearLayout.LayoutParams(dp(c, 18), dp(c, 18)));
        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * Full-width 1dp divider.
     */
    public static View rule(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 1)));
        return v;
    }

    /**
     * Adds the child at full width and wrapped height, with a top gap in dp converted through the
     * parent's context.
     */
    public static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, p);
    }

    /**
     * Zero width with weight 1 gives the child an equal share of the space the row's fixed-size
     * children leave over.
     */
    public static void weighted(LinearLayout parent, View child, int leftDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        p.leftMargin = dp(parent.getContext(), leftDp);
        parent.addView(child, p);
    }

    /** The sheet is 16dp narrower than the screen; the inner scroll area is height-bounded via
     *  {@link SheetScroll}, so tall content scrolls in place. */
    public static Dialog sheet(Activity a, String titleText, View body) {
        // The root reuses card() for padding and elevation, then swaps in a more opaque glass
        // gradient. The title row holds the title, weighted to fill the width, and a close button
        // that dismisses this dialog.
        Dialog d = new Dialog(a);
        LinearLayout root = card(a);
        GradientDrawable grad = glass(a, 24);
        grad.setColors(new int[]{0xFEFFFBF4, 0xF8FAF5EC});
        root.setBackground(grad);
        LinearLayout top = row(a);
        weighted(top, editorial(a, titleText, 24), 0);
        top.addView(iconButton(a, "close", "关闭", d::dismiss));
        add(root, top, 0);
        // The body scrolls inside a height-capped view; clipToPadding false lets content scroll
        // through the 18dp top and 10dp bottom padding instead of being cut at it.
        ScrollView scroll = new SheetScroll(a);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(a, 18), 0, dp(a, 10));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        d.setContentView(root);

        // The transparent window background lets the card's rounded corners and shadow show; the
        // dim and bottom gravity make the dialog sit at the bottom of the screen over a darkened
        // screen.
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.dimAmount = 0.24f;
            window.setAttributes(params);
        }
        // Width is applied once the dialog is shown: screen width minus 16dp, with wrapped height.
        // On a 1080px screen at density 3 that is 1080 - 48 = 1032px.
        d.setOnShowListener(dialogInterface -> {
            if (d.getWindow() != null) {
                d.getWindow().setLayout(a.getResources().getDisplayMetrics().widthPixels - dp(a, 16), -2);
            }
        });
        return d;
    }

    /**
     * Paints the system bars cream and sets the light-bar flags, so their icons are drawn dark and
     * stay visible on the light color.
     */
    public static void window(Activity a) {
        Window w = a.getWindow();
        w.setStatusBarColor(CREAM);
        w.setNavigationBarColor(CREAM);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * The view's own padding is captured once, so every insets pass adds the current system bar
     * and cutout insets to the same base and never stacks them. A top padding of 20px with a 63px
     * status bar gives 83px each time. The insets are returned unconsumed so child views still
     * receive them, and the request starts the first pass.
     */
    public static void insets(View root) {
        int l = root.getPaddingLeft(), t = root.getPaddingTop(), ri = root.getPaddingRight(), b = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, wi) -> {
            Insets i = wi.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(l + i.left, t + i.top, ri + i.right, b + i.bottom);
            return wi;
        });
        root.requestApplyInsets();
    }

    /**
     * Full-bleed page background: the leaf photo drawn faint over cream, with square corners.
     */
    public static Drawable atmosphere(Context c) {
        return new Scene(c, "leaf.jpg", false);
    }

    /**
     * Card whose Scene background is in hero mode; clipping to the outline uses Scene's 24dp
     * rounded outline to round the card and its children.
     */
    public static LinearLayout skyCard(Context c) {
        LinearLayout layout = column(c);
        layout.setBackground(new Scene(c, "sky.jpg", true));
        layout.setClipToOutline(true);
        layout.setPadding(dp(c, 22), dp(c, 22), dp(c, 22), dp(c, 22));
        layout.setElevation(dp(c, 2));
        return layout;
    }

    /** Scroll view whose height never exceeds 70% of the screen height. */
    private static final class SheetScroll extends ScrollView {
        SheetScroll(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the height at 70% of the screen. A positive offered height lowers the cap
            // further, and a zero offered size, as in an unspecified measure, falls back to the
            // cap. With a 2400px screen the cap is 1680px: 1000px offered gives 1000, 0 offered
            // gives 1680. AT_MOST lets shorter content stay short.
            int maximum = (int) (getResources().getDisplayMetrics().heightPixels * 0.70f);
            int requested = MeasureSpec.getSize(heightMeasureSpec);
            int height = requested > 0 ? Math.min(maximum, requested) : maximum;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    /**
     * Draws a cream fill, an asset photo and a color overlay into its bounds. Hero mode rounds the
     * corners, shows the photo at full strength with a horizontal gradient, and reports a rounded
     * outline. Otherwise the photo is stretched faintly under a light wash with square corners.
     */
    public static final class Scene extends Drawable {
        private final Context context;
        private final String name;
        private final boolean hero;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();

        Scene(Context c, String n, boolean h) {
            context = c;
            name = n;
            hero = h;
        }

        /**
         * Everything is clipped to the bounds, with rounded corners only in hero mode; save and
         * restore undo that clip for whatever the canvas draws next.
         */
        @Override public void draw(Canvas canvas) {
            rect.set(getBounds());
            float radius = dp(context, 24);
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(rect, hero ? radius : 0, hero ? radius : 0, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawColor(CREAM);

            Bitmap bitmap = picture(context, name);
            if (bitmap != null) {
                RectF target = new RectF(rect);
                if (hero) {
                    // Scales the image to cover the full width and at least about twice the bounds
                    // height, bottom-aligned and centered, so only the lower part of the photo
                    // shows. For 1000x400 bounds and a 1000x1000 image, scale = max(1, 400/480) =
                    // 1, so the bottom 400px of the image show.
                    float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / (bitmap.getHeight() * .48f));
                    float width = bitmap.getWidth() * scale;
                    float height = bitmap.getHeight() * scale;
                    target.set(rect.left + (rect.width() - width) / 2f, rect.bottom - height,
                            rect.left + (rect.width() + width) / 2f, rect.bottom);
                }
                // Non-hero photos are drawn mostly transparent as a texture; alpha is set back to
                // full so the overlay below is not dimmed.
                paint.setAlpha(hero ? 255 : 56);
                canvas.drawBitmap(bitmap, null, target, paint);
                paint.setAlpha(255);
            }

            if (hero) {
                // The gradient runs left to right across the width, strongest at the left edge,
                // where text usually sits.
                paint.setShader(new LinearGradient(rect.left, 0, rect.right, 0,
                        new int[]{0xD9436E60, 0x80577E6B, 0x18587963}, null, Shader.TileMode.CLAMP));
                canvas.drawRect(rect, paint);
                paint.setShader(null);
            } else {
                paint.setColor(0x50FFF9F1);
                canvas.drawRect(rect, paint);
            }
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter filter) {
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * The rounded outline in hero mode is what lets clipToOutline in skyCard round the view.
         */
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), hero ? dp(context, 24) : 0);
        }
    }

    /**
     * Line icon selected by name and drawn in one color with round caps and joins. Shapes are
     * defined in a 24 by 24 unit box and scaled to the bounds, so any bounds size works; an
     * unknown name draws two concentric circles. The pixel size given to the constructor is only
     * reported as the intrinsic width and height.
     */
    public static final class Icon extends Drawable {
        private final String icon;
        private final int color;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public Icon(String name, int color, int sizePx) {
            icon = name;
            this.color = color;
            size = sizePx;
            paint.setColor(color);
        }

        /**
         * The canvas is moved to the bounds' corner and scaled so 24 units span the bounds; at
         * 18px bounds the scale is 0.75 and the 1.65-unit stroke is about 1.24px wide. Style and
         * stroke are reset on every draw because the "more" case switches the paint to fill; the
         * color is set once in the constructor, so an alpha given through setAlpha stays.
         */
        @Override public void draw(Canvas c) {
            c.save();
            Rect b = getBounds();
            c.translate(b.left, b.top);
            c.scale(b.width() / 24f, b.height() / 24f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            switch (icon) {
                case "search":
                    c.drawCircle(10, 10, 7, paint);
                    c.drawLine(15, 15, 22, 22, paint);
                    break;
                case "plus":
                    c.drawLine(12, 4, 12, 20, paint);
                    c.drawLine(4, 12, 20, 12, paint);
                    break;
                case "mic":
                    c.drawRoundRect(8, 2, 16, 15, 4, 4, paint);
                    path.moveTo(5, 10);
                    path.lineTo(5, 12);
                    path.cubicTo(5, 21, 19, 21, 19, 12);
                    path.lineTo(19, 10);
                    c.drawPath(path, paint);
                    c.drawLine(12, 19, 12, 23, paint);
                    break;
                case "bell":
                    path.moveTo(4, 17);
                    path.quadTo(7, 15, 7, 8);
                    path.cubicTo(7, 1, 17, 1, 17, 8);
                    path.quadTo(17, 15, 20, 17);
                    path.close();
                    c.drawPath(path, paint);
                    c.drawArc(9, 18, 15, 23, 0, 180, false, paint);
                    break;
                case "home":
                    path.moveTo(3, 10);
                    path.lineTo(12, 3);
                    path.lineTo(21, 10);
                    path.lineTo(21, 21);
                    path.lineTo(15, 21);
                    path.lineTo(15, 14);
                    path.lineTo(9, 14);
                    path.lineTo(9, 21);
                    path.lineTo(3, 21);
                    path.close();
                    c.drawPath(path, paint);
                    break;
                case "history":
                    // A 300-degree arc starting near the top leaves a gap at the upper left, where
                    // the corner arrow is drawn.
                    c.drawArc(4, 4, 21, 21, -100, 300, false, paint);
                    path.moveTo(3, 3);
                    path.lineTo(3, 9);
                    path.lineTo(9, 9);
                    c.drawPath(path, paint);
                    c.drawLine(12, 7, 12, 13, paint);
                    c.drawLine(12, 13, 16, 15, paint);
                    break;
                case "chat":
                    c.drawRoundRect(3, 3, 21, 17, 4, 4, paint);
                    path.moveTo(7, 17);
                    path.lineTo(6, 22);
                    path.lineTo(13, 17);
                    c.drawPath(path, paint);
                    c.drawLine(7, 8, 17, 8, paint);
                    c.drawLine(7, 12, 14, 12, paint);
                    break;
                case "check":
                    path.moveTo(4, 12);
                    path.lineTo(9, 17);
                    path.lineTo(20, 6);
                    c.drawPath(path, paint);
                    break;
                case "arrow":
                    c.drawLine(4, 12, 20, 12, paint);
                    path.moveTo(14, 6);
                    path.lineTo(20, 12);
                    path.lineTo(14, 18);
                    c.drawPath(path, paint);
                    break;
                case "close":
                    c.drawLine(6, 6, 18, 18, paint);
                    c.drawLine(18, 6, 6, 18, paint);
                    break;
                case "camera":
                    c.drawRoundRect(2, 6, 22, 21, 3, 3, paint);
                    path.moveTo(6, 6);
                    path.lineTo(8, 3);
                    path.lineTo(16, 3);
                    path.lineTo(18, 6);
                    c.drawPath(path, paint);
                    c.drawCircle(12, 13, 4, paint);
                    break;
                case "person":
                    c.drawCircle(12, 7, 4, paint);
                    c.drawRoundRect(4, 14, 20, 22, 6, 6, paint);
                    break;
                case "tasks":
                    c.drawRoundRect(4, 4, 20, 22, 3, 3, paint);
                    c.drawRoundRect(8, 2, 16, 6, 2, 2, paint);
                    path.moveTo(8, 13);
                    path.lineTo(11, 16);
                    path.lineTo(17, 10);
                    c.drawPath(path, paint);
                    break;
                case "waves":
                    // Seven vertical bars 3 units apart, at x = 3 to 21, each centered on y = 12
                    // with its listed height.
                    float[] heights = {4, 9, 15, 20, 14, 8, 4};
                    for (int i = 0; i < heights.length; i++) {
                        float x = 3 + i * 3;
                        c.drawLine(x, 12 - heights[i] / 2, x, 12 + heights[i] / 2, paint);
                    }
                    break;
                case "chevron":
                    path.moveTo(9, 5);
                    path.lineTo(16, 12);
                    path.lineTo(9, 19);
                    c.drawPath(path, paint);
                    break;
                case "link":
                    c.drawRoundRect(3, 10, 14, 19, 4, 4, paint);
                    c.drawRoundRect(10, 3, 21, 12, 4, 4, paint);
                    break;
                case "more":
                    paint.setStyle(Paint.Style.FILL);
                    c.drawCircle(5, 12, 1.7f, paint);
                    c.drawCircle(12, 12, 1.7f, paint);
                    c.drawCircle(19, 12, 1.7f, paint);
                    break;
                case "spark":
                    path.moveTo(12, 2);
                    path.quadTo(14, 10, 22, 12);
                    path.quadTo(14, 14, 12, 22);
                    path.quadTo(10, 14, 2, 12);
                    path.quadTo(10, 10, 12, 2);
                    c.drawPath(path, paint);
                    break;
                case "pause":
                    c.drawLine(8, 5, 8, 19, paint);
                    c.drawLine(16, 5, 16, 19, paint);
                    break;
                case "play":
                    path.moveTo(8, 4);
                    path.lineTo(20, 12);
                    path.lineTo(8, 20);
                    path.close();
                    c.drawPath(path, paint);
                    break;
                case "shield":
                    path.moveTo(12, 2);
                    path.lineTo(21, 6);
                    path.lineTo(20, 15);
                    path.quadTo(18, 21, 12, 23);
                    path.quadTo(6, 21, 4, 15);
                    path.lineTo(3, 6);
                    path.close();
                    c.drawPath(path, paint);
                    break;
                case "memory":
                    path.moveTo(12, 2);
                    path.lineTo(22, 7);
                    path.lineTo(12, 12);
                    path.lineTo(2, 7);
                    path.close();
                    c.drawPath(path, paint);
                    // The path is reset before each chevron layer so shapes already drawn are not
                    // drawn again with it.
                    path.reset();
                    for (int i = 0; i < 2; i++) {
                        float y = 12 + i * 5;
                        path.moveTo(3, y);
                        path.lineTo(12, y + 5);
                        path.lineTo(21, y);
                        c.drawPath(path, paint);
                        path.reset();
                    }
                    break;
                default:
                    c.drawCircle(12, 12, 8, paint);
                    c.drawCircle(12, 12, 2, paint);
            }
            c.restore();
        }

        /**
         * Unlike Scene, alpha and color filters reach the paint, so callers that tint or fade the
         * icon change how it draws.
         */
        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Compound drawables placed with intrinsic bounds use this size as their square bounds.
         */
        @Override public int getIntrinsicWidth() {
            return size;
        }

        @Override public int getIntrinsicHeight() {
            return size;
        }
    }
}
