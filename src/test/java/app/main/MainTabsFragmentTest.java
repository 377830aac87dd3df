/*
 * Checks the main tabbed fragment after a full app start driven by MotivShellTest. The cases are
 * the night-theme colours, the pager's page order, tab and pager staying in step, select mode
 * swapping the tab strip for the options bar, the options popup being dropped when it closes, and
 * the analytics log line sent on leaving the first tab. setUp starts the app before each test and
 * tearDown releases the shell after it.
 */
package app.main;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTabsFragmentTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own shell.
     */
    private final MotivShellTest shell = new MotivShellTest();
    private MotivActivity activity;
    private MainTabsFragment tabs;

    @Before
    public void setUp() throws Exception {
        // The app's start as MotivShellTest drives it: services bound, splash, then the tabs.
        shell.bindServices();
        activity = shell.startFromSplash();
        tabs = activity.recordFragment;
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    @Test
    @Config(qualifiers = "night")
    public void aStartAtNightShowsTheDarkTheme() {
        // The theme follows the system unless chosen, so applyTheme sets the night colours.
        int toolbar = ((ColorDrawable) activity.toolbar.getBackground()).getColor();
        int tabs = ((ColorDrawable) this.tabs.tabLayout.getBackground()).getColor();
        assertTrue(Color.luminance(toolbar) < 0.2f && Color.luminance(tabs) < 0.2f);
    }

    @Test
    public void eachTabShowsItsPageAndSelectModeSwapsTheStripForTheOptionsBar() {
        FragmentPagerAdapter pages = (FragmentPagerAdapter) tabs.viewPager.getAdapter();
        // Pages are in a fixed order: advanced settings, playback (record), my recordings, then
        // the library (Settings) page.
        assertSame(tabs.advSettingsFragment, pages.getItem(0));
        assertSame(tabs.playbackFragment, pages.getItem(1));
        assertSame(tabs.myRecordingsFragment, pages.getItem(2));
        assertSame(tabs.libraryFragment, pages.getItem(3));

        // Selecting a tab moves the pager, and moving the pager selects the tab, so the two stay
        // in step both ways.
        tabs.selectTab(3);
        assertEquals(3, tabs.viewPager.getCurrentItem());
        tabs.viewPager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());

        // Entering select mode hides the tab strip (keeping its space) behind the options bar.
        tabs.setRecordingStopped(false);
        assertEquals(View.INVISIBLE, tabs.tabLayout.getVisibility());
        assertEquals(View.VISIBLE, tabs.myRecOptionsLayout.getVisibility());
        // Leaving select mode shows the strip again, removes the options bar from the layout
        // (GONE) and leaves the options button disabled.
        tabs.setRecordingStopped(true);
        assertEquals(View.VISIBLE, tabs.tabLayout.getVisibility());
        assertEquals(View.GONE, tabs.myRecOptionsLayout.getVisibility());
        assertFalse(tabs.optionsButton.isEnabled());
    }

    @Test
    public void theSelectModeOptionsPopupIsForgottenWhenItCloses() {
        // Select mode on My Recordings lets the options button open the popup for the marked rows.
        tabs.selectTab(2);
        tabs.setRecordingStopped(false);
        tabs.onClick(tabs.optionsButton);
        PopupMenu options = tabs.fileOptionsMenu;
        assertNotNull(options);
        assertTrue(tabs.fileMenuShowing);
        // Rename and artwork apply to one file only, so the popup for marked rows lacks them.
        assertNull(options.getMenu().findItem(R.id.action_file_rename));
        // Share stays in the popup, since it applies to several files.
        assertNotNull(options.getMenu().findItem(R.id.action_file_share));

        // Dismissing clears both the stored popup and the showing flag.
        tabs.dismissFileOptions();
        assertNull(tabs.fileOptionsMenu);
        assertFalse(tabs.fileMenuShowing);
    }

    @Test
    public void leavingTheMicTabSendsThePreviewModeEventToTheLog() {
        // Going from tab 0 to tab 1 must log "preview_mode false" under the "Analytics" tag, read
        // back through ShadowLog.
        tabs.selectTab(0);
        tabs.selectTab(1);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("preview_mode false")));
    }
}
