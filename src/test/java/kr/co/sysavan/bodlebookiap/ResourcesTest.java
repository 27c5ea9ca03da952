/*
 * Robolectric tests that inflate the app's layouts and check each view the screens look up exists
 * with the class they cast it to. They also check that ids kept as numbers in the agreement and
 * patcher libraries match real resources, and that sounds and pictures open the way the screens
 * load them. The last tests work LayoutScaler arithmetic and the Prefs helpers on small view
 * trees. setUp gives each test the application with AppTheme applied, an inflater made after the
 * theme and an initialised Prefs.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import kr.co.sysavan.halib.SSImageView;
import kr.co.sysavan.halib.SSImgProgressBar;
import kr.co.sysavan.sspagree.AgreeConfig;
import kr.co.sysavan.sspagree.AgreeResourceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The resources the screens look up (layouts, ids, pinned ids, sounds, pictures) and the Prefs and
 * LayoutScaler rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private Application app;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The theme is set before the inflater is made so theme attributes in the layouts resolve.
        app.setTheme(R.style.AppTheme);
        inflater = LayoutInflater.from(app);
        // Prefs is initialised against the application before any test calls its static helpers.
        Prefs.init(app);
    }

    private View inflate(int layoutId) {
        // The RelativeLayout parent is used only to build layout params from the XML; with
        // attachToRoot false the view is returned unattached.
        return inflater.inflate(layoutId, new RelativeLayout(app), false);
    }

    /** Finds the view and checks the class the code casts it to. */
    private static void assertView(View root, int id, Class<?> type) {
        // The resource entry name is the failure message; a missing view fails here, before
        // getClass could throw on null.
        View v = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), v);
        assertTrue(root.getResources().getResourceEntryName(id) + " is " + v.getClass().getName(),
                type.isInstance(v));
    }

    @Test
    public void mainCoverAlbumAndGiftLayoutsHoldTheViewsTheCodeLooksUp() {
        // MainActivity + OptionMenuView
        View main = inflate(R.layout.activity_main);
        assertView(main, R.id.test_activity, RelativeLayout.class);
        assertView(main, R.id.rl_main, RelativeLayout.class);
        assertView(main, R.id.recycler_view, RecyclerView.class);
        assertView(main, R.id.iv_scroll_to_top, View.class);
        assertView(main, R.id.rl_menu_panel, OptionMenuView.class);
        assertView(main, R.id.iv_btn_menu_back, View.class);
        assertView(main, R.id.sv_opt_inner, View.class);
        for (int id : new int[] {R.id.btn_restore, R.id.btn_parents, R.id.btn_coupon,
                R.id.btn_radio_playall_inorder, R.id.btn_radio_playall_random}) {
            assertView(main, id, View.class);
        }

        // CoverActivity
        View cover = inflate(R.layout.cover_view);
        assertView(cover, R.id.iv_cover, ImageView.class);
        assertView(cover, R.id.tv_version, TextView.class);

        // AlbumItemView: the shadow, image, shade and download views sit in a RelativeLayout
        View album = inflate(AppResources.LayoutIds.album_item);
        assertView(album, AppResources.ViewIds.iv_albumitem, ImageView.class);
        assertView(album, AppResources.ViewIds.iv_icon_shade, ImageView.class);
        assertView(album, AppResources.ViewIds.iv_select_mark, ImageView.class);
        assertView(album, AppResources.ViewIds.iv_share_gift_band, ImageView.class);
        assertView(album, AppResources.ViewIds.rl_download, RelativeLayout.class);
        assertView(album, AppResources.ViewIds.iv_shadow, ImageView.class);
        assertView(album, AppResources.ViewIds.pb_download, SSImgProgressBar.class);
        assertView(album, AppResources.ViewIds.pb_spin, View.class);
        for (int id : new int[] {AppResources.ViewIds.iv_shadow, AppResources.ViewIds.iv_albumitem,
                AppResources.ViewIds.iv_icon_shade, AppResources.ViewIds.rl_download}) {
            // A cast to RelativeLayout.LayoutParams would fail if any of these views sat in
            // another kind of parent.
            assertTrue(album.findViewById(id).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        }

        // GiftDialog and its items
        View gift = inflate(AppResources.LayoutIds.gift_dialog);
        assertView(gift, AppResources.ViewIds.rl_body, RelativeLayout.class);
        assertView(gift, AppResources.ViewIds.iv_gift_bg, SSImageView.class);
        // Inflated with no parent, so the item root gets no layout params from its XML.
        View giftItem = View.inflate(app, AppResources.LayoutIds.gift_dialog_item, null);
        assertView(giftItem, AppResources.ViewIds.iv_gift_day, SSImageView.class);
        assertView(giftItem, AppResources.ViewIds.iv_gift_check, SSImageView.class);
        assertView(giftItem, AppResources.ViewIds.iv_gift_icon_song, ImageView.class);
        assertView(giftItem, AppResources.ViewIds.iv_gift_icon_story, ImageView.class);
    }

    @Test
    public void agreementIdsWrittenAsNumbersReachTheirResources() throws Exception {
        Resources res = app.getResources();
        // The library ids are plain ints; any drift from the generated ids shows here as a
        // different entry name or a Resources.NotFoundException.
        assertEquals("agree", res.getResourceEntryName(AgreeResourceIds.AgreeLayoutIds.agree));
        assertEquals("sv_eula", res.getResourceEntryName(AgreeResourceIds.AgreeViewIds.sv_eula));
        assertEquals("sspatcher_dlg_confirm",
                res.getResourceEntryName(kr.co.sysavan.sspatcher.PatcherIds.StringIds.sspatcher_dlg_confirm));
        assertEquals(R.string.sspatcher_dlg_confirm,
                kr.co.sysavan.sspatcher.PatcherIds.StringIds.sspatcher_dlg_confirm);
        // The value is ignored: getBoolean throws if the id does not name a bool resource.
        res.getBoolean(kr.co.sysavan.sspatcher.PatcherIds.BoolIds.sspatcher_ssipdp_use_check_signature);

        InputStream in = res.openRawResource(AgreeResourceIds.AgreeTextIds.service);
        // The \A delimiter makes the whole stream a single token, so next returns the full text.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(text.contains("Terms"));
        assertNotNull(inflate(AgreeResourceIds.AgreeLayoutIds.agree));
    }

    @Test
    public void soundsOpenAsRawFilesAndPicturesDecodeAsTheCodeCastsThem() throws Exception {
        Resources res = app.getResources();
        // BackgroundMusicPlayer opens the theme BGM (held in RawIds) with openRawResourceFd
        for (int id : new int[] {AppResources.RawIds.bgm, AppResources.RawIds.bgm2,
                AppResources.RawIds.bgm3, AppResources.RawIds.tv_warp,
                AppResources.RawIds.push_sound, AppResources.RawIds.mainbutton}) {
            // openRawResourceFd throws for a raw file packed compressed, and a length above zero
            // rules out an empty file.
            AssetFileDescriptor fd = res.openRawResourceFd(id);
            assertTrue(fd.getLength() > 0);
        }
        assertEquals(R.raw.push_sound, AppResources.RawIds.push_sound);

        // MovieControlOverlay: a BitmapDrawable thumb, a decodable touch icon, play/pause with a
        // pressed state that looks different
        assertTrue(res.getDrawable(AppResources.DrawableIds.slider_thumb) instanceof BitmapDrawable);
        assertNotNull(BitmapFactory.decodeResource(res, AppResources.DrawableIds.touched));
        Drawable play = res.getDrawable(AppResources.DrawableIds.selector_btn_play);
        assertTrue(play.isStateful());
        // The drawable shown before and after setting the pressed state must differ, or the button
        // would not change when pressed.
        Drawable normal = play.getCurrent();
        play.setState(new int[] {android.R.attr.state_pressed});
        assertNotEquals(normal, play.getCurrent());
        // RecommendDialog sizes its buttons from the decoded picture bounds
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds no bitmap is returned, but outWidth and outHeight are filled in.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, AppResources.DrawableIds.recommend_buy, opts);
        assertTrue(opts.outWidth > 0 && opts.outHeight > 0);
    }

    @Test
    public void layoutScalerScalesChildrenAndLeavesTheRootWhenAsked() {
        RelativeLayout root = new RelativeLayout(app);
        root.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
        root.setPadding(4, 4, 4, 4);
        LinearLayout child = new LinearLayout(app);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(40, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 10;
        lp.topMargin = 6;
        child.setPadding(2, 3, 2, 3);
        root.addView(child, lp);
        View grandChild = new View(app);
        child.addView(grandChild, new LinearLayout.LayoutParams(20, 8));

        // Factor 2 with the root left as is: the root keeps width 100 and padding 4, the child
        // goes from 40 wide to 80, MATCH_PARENT stays untouched, margins 10 and 6 become 20 and
        // 12, and padding 3 becomes 6; the grandchild goes from 20 by 8 to 40 by 16.
        LayoutScaler.scaleView(2f, root, false);

        assertEquals(100, root.getLayoutParams().width);
        assertEquals(4, root.getPaddingLeft());
        assertEquals(80, child.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, child.getLayoutParams().height);
        assertEquals(20, lp.leftMargin);
        assertEquals(12, lp.topMargin);
        assertEquals(6, child.getPaddingTop());
        assertEquals(40, grandChild.getLayoutParams().width);
        assertEquals(16, grandChild.getLayoutParams().height);

        // With the root included, factor 0.5 brings its width from 100 to 50 and its padding from
        // 4 to 2.
        LayoutScaler.scaleView(0.5f, root, true);
        assertEquals(50, root.getLayoutParams().width);
        assertEquals(2, root.getPaddingLeft());
    }

    @Test
    public void prefsShareTheAgreementFileAndShowMessages() {
        // SSSimpleAgree writes its flag into AgreeConfig.prefName, which CoverActivity reads through
        // Prefs: both must be the same file.
        AgreeConfig.prefName = "bodlebookiap_pref";
        app.getSharedPreferences(AgreeConfig.prefName, Context.MODE_PRIVATE).edit()
                .putBoolean(AppConfig.EULA_KEY, true).commit();
        assertTrue(Prefs.getBoolean(AppConfig.EULA_KEY, false));

        Prefs.showToast(R.string.exit_program);
        // Prefs.showToast shows the string's text, read back from the latest toast.
        assertEquals(app.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefsScreenHelpersHideBarsAndSetTheFontOnEveryText() {
        RelativeLayout root = new RelativeLayout(app);
        LinearLayout inner = new LinearLayout(app);
        TextView text = new TextView(app);
        TextView deepText = new TextView(app);
        root.addView(text);
        inner.addView(deepText);
        root.addView(inner);

        // Prefs.load runs before applyFont, which then walks the tree; deepText inside the nested
        // LinearLayout checks that it goes below the first level.
        Prefs.load(app);
        Prefs.applyFont(root);
        // The applied typeface is bold, and the nested text gets the same one.
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        assertEquals(text.getTypeface(), deepText.getTypeface());

        Prefs.applyFullscreen(root);
        // applyFullscreen sets both hide-navigation and fullscreen flags on the view it is given.
        int flags = root.getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void installedPackagesListThePackagesOnTheDevice() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.playground.app";
        // The package is added to the shadow package manager, so getInstalledPackages must read
        // the package manager's list to find it.
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(Prefs.getInstalledPackages(app).contains("com.example.playground.app"));
    }
}
