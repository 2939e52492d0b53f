/*
 * Builds the app's custom views from attribute sets through LayoutInflater, as a layout file
 * would, then measures, lays out or draws them to check their rules. AspectRatioImageView is
 * checked for how it sizes a drawable against a ratio of a named ancestor. The three ScrimInsets
 * layouts are checked for consuming window insets and painting a colour over the inset strips.
 * ColumnGridLayoutManager is checked for how it changes its column count to the screen width.
 * Native graphics mode makes drawing into a Bitmap give real pixels that can be sampled.
 */
package net.brirolin.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The custom views built from attributes as a layout inflater builds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Builds the view the way LayoutInflater does for a custom tag. */
    private View inflate(Class<? extends View> cls, AttributeSet attrs) throws Exception {
        // With a null prefix the full class name is loaded as given, and the attribute set reaches
        // the view's constructor.
        return LayoutInflater.from(context).createView(cls.getName(), null, attrs);
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawableWithinTheParentRatioBounds() throws Exception {
        // {fitMode, ratio, expected size} for a 100x50 drawable in a 400x300 parent; a ratio of
        // 0.5 caps the space at 200x150.
        String[][] cases = {
                {"width|height", "0.5", "200x100"}, // scale min(2, 3)
                {"width", "1", "400x200"},          // height follows the width
                {"height", "1", "600x300"},         // width follows the height
        };
        for (String[] c : cases) {
            // Each case gets a fresh parent carrying the toolbar id, so ratioParent resolves to
            // it.
            FrameLayout parent = new FrameLayout(context);
            parent.setId(R.id.toolbar);
            parent.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
            AspectRatioImageView image = (AspectRatioImageView) inflate(AspectRatioImageView.class,
                    Robolectric.buildAttributeSet()
                            .addAttribute(R.attr.fitMode, c[0])
                            .addAttribute(R.attr.ratioParent, "@id/toolbar")
                            .addAttribute(R.attr.widthRatio, c[1])
                            .addAttribute(R.attr.heightRatio, c[1])
                            .build());
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(100);
            drawable.setIntrinsicHeight(50);
            image.setImageDrawable(drawable);
            parent.addView(image);
            // The parent is measured exactly, so the cap comes from its full 400 x 300; the
            // fitMode string labels any failing case.
            parent.measure(exactly(400), exactly(300));
            assertEquals(c[0], c[2], image.getMeasuredWidth() + "x" + image.getMeasuredHeight());
        }

        // In a window with no ancestor of that id the search ends at the root, and the view
        // measures as without a cap.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView image = (AspectRatioImageView) inflate(AspectRatioImageView.class,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width")
                        .addAttribute(R.attr.ratioParent, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        image.setImageDrawable(drawable);
        // The content view is 400 px wide with wrapping height, and the 2:1 drawable at 400 wide
        // is 200 high. A 0.5 cap would have given 200 x 100 instead.
        activity.setContentView(image, new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("400x200", image.getMeasuredWidth() + "x" + image.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsConsumeInsetsAndPaintTheScrimOverTheStrips() throws Exception {
        Class<?>[] layouts = {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class};
        for (Class<?> cls : layouts) {
            for (boolean withScrim : new boolean[] {true, false}) {
                // Each layout is tried with a red insetForeground and with no scrim attribute at
                // all.
                AttributeSet attrs = withScrim
                        ? Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build()
                        : Robolectric.buildAttributeSet().build();
                ViewGroup scrimLayout = (ViewGroup) inflate(cls.asSubclass(View.class), attrs);
                // An array lets the anonymous listener record the call; it stays false only if the
                // layout consumes the insets before its child sees them.
                final boolean[] childGotInsets = {false};
                View child = new View(context);
                child.setBackgroundColor(Color.BLUE);
                child.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        childGotInsets[0] = true;
                        return insets;
                    }
                });
                scrimLayout.addView(child, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                FrameLayout root = new FrameLayout(context);
                root.addView(scrimLayout);

                // The insets are left 10, top 20, right 30 and bottom 40 px of the 200 x 300 root.
                root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                        .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
                assertFalse(cls.getSimpleName(), childGotInsets[0]);

                // After layout the strips cover rows 0-19 and 260-299 and columns 0-9 and 170-199.
                root.measure(exactly(200), exactly(300));
                root.layout(0, 0, 200, 300);
                Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));

                // With a scrim the strips are red over the blue child; without one the child's
                // blue shows everywhere.
                int strip = withScrim ? Color.RED : Color.BLUE;
                String name = cls.getSimpleName() + (withScrim ? " scrim" : " no scrim");
                // Each sample sits inside one strip: y 15 is under 20, y 265 is past 260, x 5 is
                // under 10 and x 175 is past 170.
                assertEquals(name + " top", strip, bitmap.getPixel(100, 15));
                assertEquals(name + " bottom", strip, bitmap.getPixel(100, 265));
                assertEquals(name + " left", strip, bitmap.getPixel(5, 150));
                assertEquals(name + " right", strip, bitmap.getPixel(175, 150));
                assertEquals(name + " content", Color.BLUE, bitmap.getPixel(100, 150));
                // (169, 259) is one pixel short of both the right and bottom strips, so the scrim
                // must cover no more than the insets.
                assertEquals(name + " content edge", Color.BLUE, bitmap.getPixel(169, 259));
            }
        }
    }

    /** Puts a 2000 px wide RecyclerView with the manager (default 3 columns) on a screen. */
    private RecyclerView showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // The manager starts at 3 columns, which holds until a layout recomputes them.
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(recycler, new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        // The span is read before the looper runs the first layout, so a later change can be told
        // apart.
        assertEquals("before layout", 3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The view is 2000 px wide on any screen, so only the qualifiers change the outcome.
        assertEquals(2000, recycler.getWidth());
        return recycler;
    }

    @Test
    public void columnGridKeepsTheSpanCountOnAPhone() {
        assertEquals(3, ((GridLayoutManager) showGrid().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-mdpi")
    public void columnGridPicksColumnsNearestTheScreenWidthShareOnATablet() {
        // On a 1200dp mdpi screen the same 2000 px view gets 5 columns.
        RecyclerView recycler = showGrid();
        assertEquals(5, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Recomputed once only: a later layout does not start again from 5 columns.
        recycler.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Attached again: recomputed from the constructor's 3 columns, not from the last 5.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        parent.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }
}
