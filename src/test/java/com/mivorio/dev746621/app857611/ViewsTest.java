/*
 * Robolectric tests for a recycler that lets go of its adapter once detached, an image view that
 * sizes itself from its drawable's ratio, and the Glide module declared in the manifest. Each test
 * instance gets its own set-up Activity, and views are attached and detached through its
 * setContentView. The image tests share a factory whose 200x100 drawable fixes the 2:1 ratio
 * behind every expected size.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** DetachingRecyclerView, AspectRatioImageView and GlideConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        assertSame(adapter, recycler.getAdapter());

        // Replacing the content view detaches the recycler from the window, which is the event
        // that must clear its adapter.
        activity.setContentView(new View(activity));

        assertNull(recycler.getAdapter());
    }

    /**
     * Attributes go in as raw strings: the mode flags, the width ratio and the id of the ancestor
     * to size against, here the content frame.
     */
    private AspectRatioImageView image(String mode, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        AspectRatioImageView byWidth = image("width", "1");
        // Width mode with an exact width of 400 and an unspecified height keeps the 400 and
        // derives the height as 400 / 2 = 200.
        byWidth.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, byWidth.getMeasuredWidth());
        assertEquals(200, byWidth.getMeasuredHeight());

        // Fitting both sides into half the width of the chosen ancestor.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        AspectRatioImageView fitted = image("width|height", "0.5");
        parent.addView(fitted);
        // Halving the frame's 300 layout width by widthRatio 0.5 gives 150, and the 2:1 drawable
        // then gives 75, though the 400 at-most specs would allow more.
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, 1000));
        fitted.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(150, fitted.getMeasuredWidth());
        assertEquals(75, fitted.getMeasuredHeight());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the GlideModule entries from the application's manifest metadata; exactly one must
        // be declared, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);

        // The chosen format is read from GlideBuilder's private decodeFormat field, so renaming
        // that field in Glide makes this throw NoSuchFieldException.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
