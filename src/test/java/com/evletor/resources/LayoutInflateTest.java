package com.evletor.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.evletor.rfm.free.R;
import com.evletor.rfm.view.drawer.SideMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Every layout inflates under the app theme; RemoteViews layouts also pass RemoteViews' own class
 * filter; each jsLayoutProgress holds the ImageView LoadingSpinner looks up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutInflateTest {

    private static final List<Integer> REMOTE = Arrays.asList(
            R.layout.notification, R.layout.play_notification, R.layout.play_notification_big, R.layout.appwidget);

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // activity_main's static drawer fragment needs HostActivity; it is checked by name below
        // and stands in as a plain view here.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                return "fragment".equals(name) ? new FrameLayout(c, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                return onCreateView(null, name, c, attrs);
            }
        });
        FrameLayout parent = new FrameLayout(context);
        String[] files = new File("src/main/res/layout").list();
        assertTrue(files.length > 40);
        for (String file : files) {
            Field field = R.layout.class.getField(file.replace(".xml", ""));
            int id = field.getInt(null);
            View view = inflater.inflate(id, parent, false);
            assertNotNull(field.getName(), view);
            View progress = view.findViewById(R.id.jsLayoutProgress);
            if (progress != null) {
                assertTrue(field.getName(), progress.findViewById(R.id.jsImageProgress) instanceof ImageView);
            }
            if (REMOTE.contains(id)) {
                assertNotNull(field.getName(), new RemoteViews(context.getPackageName(), id).apply(context, parent));
            }
        }
        assertEquals(SideMenuFragment.class.getName(), fragmentClass(context, R.layout.activity_main));
    }

    private static String fragmentClass(Context context, int layout) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(layout);
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && "fragment".equals(parser.getName())) {
                return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            }
        }
        return null;
    }
}
