/*
 * Runs an EPUB reader screen on top of FolioBookActivity. Once the book has loaded, onBookLoaded
 * puts the page pager fragment into book_fragment and the search and tabs fragments into their
 * side frames. From then on the activity reacts to pager callbacks received through
 * BookPageListener. It drives the top and bottom bars, the settings dialog, the text-selection
 * popup and, on tablets, the sliding menu and search frames with a dimmed backdrop, and it reads
 * each view's current visibility to decide what to toggle. Every settings callback edits one
 * shared Config and then reloads the pager, and that Config is saved in onPause; the static
 * openBookActivity helpers build the intent extras that showBook later turns into a starting
 * position.
 */
package com.renrinex.ibnuthaymeen.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.customviews.BookBottomView;
import com.renrinex.ibnuthaymeen.customviews.BookCustomBar;
import com.renrinex.ibnuthaymeen.customviews.HighlightWindow;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.dialogs.BookSettingDialog;
import com.renrinex.ibnuthaymeen.dialogs.CustomAlertDialog;
import com.renrinex.ibnuthaymeen.dialogs.NoteDialog;
import com.renrinex.ibnuthaymeen.fragments.BookSearchFragment;
import com.renrinex.ibnuthaymeen.fragments.BookTabsFragment;
import com.renrinex.ibnuthaymeen.interfaces.AddNoteListener;
import com.renrinex.ibnuthaymeen.interfaces.BookBarListener;
import com.renrinex.ibnuthaymeen.interfaces.BookBottomViewListener;
import com.renrinex.ibnuthaymeen.interfaces.BookPageListener;
import com.renrinex.ibnuthaymeen.interfaces.BookSettingListener;
import com.renrinex.ibnuthaymeen.interfaces.HighlightWindowListener;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;
import com.renrinex.ibnuthaymeen.utilities.UiUtilities;
import com.renrinex.ibnuthaymeen.utilities.Utilities;
import com.gallelio.Config;
import com.gallelio.activity.FolioBookActivity;
import com.gallelio.fragments.FolioBookFragment;
import com.gallelio.model.Favorite;
import com.gallelio.model.FolioBook;
import com.gallelio.model.Highlight;
import com.gallelio.util.AppUtil;
import com.gallelio.util.EpubUtil;
import com.gallelio.view.DirectionalViewpager;
import com.squareup.otto.Subscribe;

import java.io.File;

import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.service.MediatypeService;

public class BookActivity extends FolioBookActivity implements BookPageListener, FragmentManager.OnBackStackChangedListener {
    /**
     * Intent extra keys. openBookActivity writes them and onCreate and showBook read them;
     * RECREATE is set only just before recreate() is called for a night-mode switch.
     */
    public static final String BOOK_TITLE = "book_title";
    public static final String PAGE_HREF = "page_href";
    public static final String HIGHLIGHT = "highlight";
    public static final String SEARCH_REGRX = "search_regex";
    public static final String SEARCH_INDEX = "search_index";
    public static final String SCROLL_PERCENTAGE = "scroll_percentage";
    public static final String RECREATE = "recreate";
    public static final String BREAK_ID = "break_id";

    /**
     * Title shown in the top bar and appended to copied or shared text; it stays empty when the
     * intent has no extras.
     */
    String book_name = "";
    BookCustomBar bookCustomBar;
    BookBottomView bookBottomView;
    /**
     * Bookmark of the page on screen, or null when the page has none. It is replaced only through
     * onBookmarkChange, and the bookmark button checks it to choose between adding and deleting.
     */
    private Favorite currentFavorite;
    /**
     * Created anew by each loadBookPagerFragment call. All settings, highlight and navigation
     * callbacks forward to this instance, so they depend on showBook having run first.
     */
    private FolioBookFragment folioBookFragment;
    private BookSearchFragment bookSearchFragment;
    private BookTabsFragment bookTabsFragment;

    private PopupWindow highlightWindow;
    private Config config;
    /**
     * Kept so that hideOrShowToolBar can leave the bars alone while a footnote popup from
     * showAlert is open.
     */
    private CustomAlertDialog footnoteDialog;
    private BookSettingDialog settingDialog;
    /**
     * Text used by copy and share. It is set from an existing highlight's content in
     * showTextSelectionMenu, or through setSelectedText.
     */
    private String selectedText;
    /**
     * Page label from the latest onPageSelected call. It is null until the first page is selected,
     * and string concatenation would then print "null".
     */
    private String currentPageNum;
    /**
     * Read from a boolean resource, so the value depends on the device's resource qualifiers.
     * Every tablet-only view and branch is guarded by it.
     */
    boolean isTablet;
    ImageView tabletMenuImageView;

    /**
     * Intent extras captured in onCreate; may be null when the intent carries none.
     */
    Bundle data;
    /**
     * Milliseconds the cover image stays fully visible before it starts to fade.
     */
    public static final int COVER_DELAY = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Config has to be resolved before super.onCreate, because the theme chosen from it
        // must be set before any view is inflated. If nothing is stored, the fallback Config has
        // night mode off and vertical paging.
        config = Config.getConfigWithDefault(this, new Config("", "", "", "", false, DirectionalViewpager.Direction.VERTICAL.toString()));
        if (config.isNightMode()) {
            setTheme(R.style.nightTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_activity);
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // Enabling web contents debugging in debuggable builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // getting book title from intent
        data = getIntent().getExtras();
        if (data != null) {
            book_name = data.getString(BOOK_TITLE);
        }

        bookCustomBar = findViewById(R.id.book_custom_bar);
        bookBottomView = findViewById(R.id.book_bottom_view);
        // The title is set once here, from the BOOK_TITLE extra.
        bookCustomBar.setBarTitle(book_name);
        bookCustomBar.setBookBarListener(new BookBarListener() {
            @Override
            public void listBtnClicked() {
                // On phones the menu frame takes over the screen, so the search frame is hidden
                // and the bars are hidden without animation.
                findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.search_frame).setVisibility(View.GONE);
                showToolBar(false, false);
            }

            @Override
            public void bookmarkBtnClicked() {
                // With no bookmark on the current page this adds one, otherwise it deletes the
                // current one by its id. currentFavorite is then updated through the
                // onBookmarkChange callback.
                if (currentFavorite == null)
                    folioBookFragment.AddBookMark();
                else
                    folioBookFragment.deleteBookMark(currentFavorite.getFavId());
            }

            @Override
            public void searchBtnClicked() {
                // On tablets this toggles the search frame. When search closes, the dim backdrop
                // stays if the menu frame is still open, because the backdrop is shared by both
                // panels.
                if (isTablet) {
                    if (findViewById(R.id.search_frame).getVisibility() == View.VISIBLE) {
                        showHideTabletSearch(false);
                        if (findViewById(R.id.menu_frame).getVisibility() != View.VISIBLE) {
                            showHideDimBackground(false);
                        }

                    } else {
                        showHideTabletSearch(true);
                        showHideDimBackground(true);
                    }

                } else {
                    findViewById(R.id.search_frame).setVisibility(View.VISIBLE);
                    findViewById(R.id.menu_frame).setVisibility(View.GONE);
                    showToolBar(false, false);
                }
            }

            @Override
            public void backBtnClicked() {
                goBack();
            }
        });

        bookBottomView.setBottomViewListener(new BookBottomViewListener() {
            @Override
            public void settingBtnClicked() {
                showSettingDialog();
            }
        });
        // Tablet-only setup: panel widths, the menu toggle button, and a dim backdrop that closes
        // both panels when tapped.
        if (isTablet) {
            setTabletFramesSize();
            tabletMenuImageView = findViewById(R.id.tablet_menu_imageview);
            tabletMenuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle as tablet search: the backdrop is removed only when the other
                    // panel is also closed.
                    if (findViewById(R.id.menu_frame).getVisibility() == View.VISIBLE) {
                        showHideTabletMenu(false);
                        if (findViewById(R.id.search_frame).getVisibility() != View.VISIBLE) {
                            showHideDimBackground(false);
                        }

                    } else {
                        showHideTabletMenu(true);
                        showHideDimBackground(true);
                    }
                }
            });

            findViewById(R.id.tablet_dim).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideDimBackground(false);
                    showHideTabletMenu(false);
                    showHideTabletSearch(false);
                }
            });
        }

        // Hands the shared Config to the settings dialog class before any dialog instance is
        // created.
        BookSettingDialog.initConfig(this, config);
        // RECREATE is present only after a night-mode switch. The settings dialog is reopened so
        // the user comes back to where they were, and the extra is removed so a later recreation
        // of this same intent does not open the dialog again.
        if (data.containsKey(RECREATE)) {
            showSettingDialog();
            getIntent().removeExtra(RECREATE);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The book loads in a background task; onBookLoaded or onBookLoadFailed continues the
        // flow.
        new LoadBookTask(getString(R.string.book_in_progress)).execute();

    }

    /**
     * Builds a new dialog each time with the current Config values as its starting selection. Each
     * listener writes the choice into config first and then reloads the pager, so the page renders
     * again with the new style.
     */
    private void showSettingDialog() {
        BookSettingListener listener = new BookSettingListener() {
            @Override
            public void fontColorSelected(String selectedItem) {
                config.setFontColor(selectedItem);
                folioBookFragment.reload();
            }

            @Override
            public void bgColorSelected(String selectedItem) {
                config.setBackgroundColor(selectedItem);
                folioBookFragment.reload();
                updateNightModeView(false);
            }

            @Override
            public void fontSizeSelected(String selectedItem) {
                config.setFontSize(selectedItem);
                folioBookFragment.reload();
            }

            @Override
            public void fontTypeSelected(String selectedItem) {
                config.setFontFamily(selectedItem);
                folioBookFragment.reload();
            }

            @Override
            public void onOrientationChanged(String selectedItem) {
                config.setOrientation(selectedItem);
                // The bus is a static field on the fragment class and may not exist yet, so the
                // post is skipped when it is null.
                if (FolioBookFragment.bus != null) {
                    FolioBookFragment.bus.post(selectedItem);
                }
                updateSeekBarStyle();
            }

            @Override
            public void onNightModeSelected(boolean checked) {
                config.setNightMode(checked);
                settingDialog.dismiss();
                getIntent().putExtra(BookActivity.RECREATE, 1);
                recreate();
            }
        };
        settingDialog = new BookSettingDialog(this, config.getFontFamily(), config.getFontColor(), config.getBackgroundColor(),
                config.getFontSize(), config.getOrientation(), config.isNightMode(), listener);
        settingDialog.show();
    }

    /**
     * Positions the dialog only after its first layout pass, because its decor view height and
     * width are 0 until then. The listener removes itself so the position is applied once.
     */
    private void setTabletSettingDialogPosition() {
        settingDialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                settingDialog.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Window window = settingDialog.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

                // place the dialog right above the bottom bar
                layoutParams.y = getWindowManager().getDefaultDisplay().getHeight()
                        - bookBottomView.getHeight() - settingDialog.getWindow().getDecorView().getHeight();
                // Caps the width at half the display, for example 600 px on a 1200 px wide screen.
                int dialogMaxWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * .5);
                if (settingDialog.getWindow().getDecorView().getWidth() > dialogMaxWidth)
                    layoutParams.width = dialogMaxWidth;
                window.setAttributes(layoutParams);
            }
        });
    }

    private void setPhoneSettingDialogPosition() {
        Window window = settingDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        // In portrait the dialog spans the whole width at the bottom. In landscape it sits
        // bottom-right at 60% of the width, for example 1152 px of 1920.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * .6);
        }

        window.setAttributes(layoutParams);
    }

    /**
     * Gives both tablet side panels 40% of the current screen width, for example 480 px of 1200.
     * onConfigurationChanged calls it again because the width changes on rotation.
     */
    private void setTabletFramesSize() {
        // set menu_frame for tablet
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.menu_frame).getLayoutParams();
        int menuFrameWidth = (int) (screenWidth * .4);
        params.width = menuFrameWidth;
        findViewById(R.id.menu_frame).setLayoutParams(params);

        // set search_frame for tablet
        params = (RelativeLayout.LayoutParams) findViewById(R.id.search_frame).getLayoutParams();
        params.width = menuFrameWidth;
        findViewById(R.id.search_frame).setLayoutParams(params);
    }

    /**
     * Does nothing when search is already in the requested state. The hidden state is set only in
     * onAnimationEnd, so the slide-out stays visible while it runs.
     */
    private void showHideTabletSearch(boolean show) {
        if (show && findViewById(R.id.search_frame).getVisibility() != View.VISIBLE) {
            findViewById(R.id.search_frame).setVisibility(View.VISIBLE);
            // Becomes visible before the slide, so the frame can be seen while it moves in from
            // the offset of its own width.
            UiUtilities.slide(findViewById(R.id.search_frame), -findViewById(R.id.search_frame).getWidth(), 0, 0, 0, 250, null);
        } else if (!show && findViewById(R.id.search_frame).getVisibility() == View.VISIBLE) {
            UiUtilities.slide(findViewById(R.id.search_frame), 0, -findViewById(R.id.search_frame).getWidth(),
                    0, 0, 250, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.search_frame).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
        }
    }

    private void showHideTabletMenu(boolean show) {
        // The menu button is hidden while the panel slides. The visibility it had before is
        // captured here so the close branch can restore it.
        final int menuImageVisibility = tabletMenuImageView.getVisibility();
        tabletMenuImageView.setVisibility(View.GONE);

        // Opening ends with the button showing the close icon. Closing hides the frame only when
        // the slide ends, then puts back the services icon and the visibility saved above.
        if (show && findViewById(R.id.menu_frame).getVisibility() != View.VISIBLE) {
            findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);
            UiUtilities.slide(findViewById(R.id.menu_frame), findViewById(R.id.menu_frame).getWidth(), 0,
                    0, 0, 250, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tabletMenuImageView.setImageResource(R.drawable.ic_expand_close);
                            tabletMenuImageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
        } else if (!show && findViewById(R.id.menu_frame).getVisibility() == View.VISIBLE) {
            UiUtilities.slide(findViewById(R.id.menu_frame), 0, findViewById(R.id.menu_frame).getWidth(),
                    0, 0, 250, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.menu_frame).setVisibility(View.GONE);
                            tabletMenuImageView.setImageResource(R.drawable.ico_services);
                            tabletMenuImageView.setVisibility(menuImageVisibility);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
        }
    }

    /**
     * Slides the bottom bar by its own height. Like the other showHide helpers, it does nothing if
     * the bar is already in the requested state, which keeps repeated calls from restarting the
     * animation.
     */
    private void showHideBottomBarWithAnimation(boolean show) {
        if (show && bookBottomView.getVisibility() != View.VISIBLE) {
            bookBottomView.setVisibility(View.VISIBLE);
            UiUtilities.slide(bookBottomView, 0, 0, bookBottomView.getHeight(), 0, 250, null);
        } else if (!show && bookBottomView.getVisibility() == View.VISIBLE) {
            UiUtilities.slide(bookBottomView, 0, 0, 0, bookBottomView.getHeight(), 250, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bookBottomView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Mirror of the bottom bar helper, using a negative height so the top bar moves upward.
     */
    private void showHideTopBarWithAnimation(boolean show) {
        if (show && bookCustomBar.getVisibility() != View.VISIBLE) {
            bookCustomBar.setVisibility(View.VISIBLE);
            UiUtilities.slide(bookCustomBar, 0, 0, -bookCustomBar.getHeight(), 0, 250, null);
        } else if (!show && bookCustomBar.getVisibility() == View.VISIBLE) {
            UiUtilities.slide(bookCustomBar, 0, 0, 0, -bookCustomBar.getHeight(), 250, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bookCustomBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * The backdrop stays INVISIBLE until the fade-in ends, and the hide branch acts only on
     * VISIBLE. So a hide request that arrives during the 250 ms fade-in does nothing.
     */
    private void showHideDimBackground(boolean show) {
        if (show && findViewById(R.id.tablet_dim).getVisibility() != View.VISIBLE) {
            findViewById(R.id.tablet_dim).setVisibility(View.INVISIBLE);
            UiUtilities.fade(findViewById(R.id.tablet_dim), 0f, 1f, 250, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.tablet_dim).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if (!show && findViewById(R.id.tablet_dim).getVisibility() == View.VISIBLE) {
            UiUtilities.fade(findViewById(R.id.tablet_dim), 1f, 0f, 250, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.tablet_dim).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so tab-fragment delete messages are
        // delivered to getMessage only while this activity is resumed.
        BookTabsFragment.bus.register(this);
    }

    /**
     * Shows the cover only when it has an href and a media type that is JPG, PNG or GIF. After
     * COVER_DELAY on a background thread, the fade is posted back to the UI thread, because views
     * must be changed there.
     */
    void showCover() {
        if (mBook.getCoverImage() != null && mBook.getCoverImage().getHref() != null && mBook.getCoverImage().getMediaType() != null) {
            MediaType mediaType = mBook.getCoverImage().getMediaType();

            if (mediaType.equals(MediatypeService.JPG) || mediaType.equals(MediatypeService.PNG) || mediaType.equals(MediatypeService.GIF)) {
                // The cover file path is the book's extracted page folder joined to the cover's
                // href.
                String coverPath = folioBook.getPageHrefFolderPath() + "/" + mBook.getCoverImage().getHref();
                showImageFromFile((ImageView) findViewById(R.id.cover_image), coverPath);
                findViewById(R.id.cover_image).setVisibility(View.VISIBLE);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(COVER_DELAY);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideCoverWithAnimation();
                                }
                            });
                        } catch (InterruptedException e) {
                            // An interrupt skips the fade, so the cover stays on screen.
                            e.printStackTrace();
                        }
                    }
                });

                thread.start();
            }
        }
    }

    /**
     * Fades the cover out over one second and removes it when the fade ends. The null checks cover
     * the case where the view cannot be found when the delayed call runs.
     */
    private void hideCoverWithAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (findViewById(R.id.cover_image) != null) {
                    findViewById(R.id.cover_image).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (findViewById(R.id.cover_image) != null) {
            findViewById(R.id.cover_image).startAnimation(animation);
        }
    }

    /**
     * If the file is missing, the image view keeps its current content; no error is raised.
     */
    private void showImageFromFile(ImageView imageView, String path) {
        File imageFile = new File(path);
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Turns the launch extras into a start chapter and BookState for the pager, then applies the
     * container background and starts with both bars hidden.
     */
    void showBook() {
        String chapterName = null;
        AppUtil.BookState bookState = null;

        // A non-null BREAK_ID wins over PAGE_HREF. With neither extra, chapterName and bookState stay null.
        if (data != null && data.getString(BREAK_ID) != null) {
            String breakId = data.getString(BREAK_ID);
            chapterName = getSpineHrefOfBreakId(breakId);
            bookState = new AppUtil.BookState(chapterName);
            bookState.setFragmentID(breakId);
        } else if (data != null && data.containsKey(PAGE_HREF)) {
            chapterName = data.getString(PAGE_HREF, null);
            String highlightCfi = data.getString(HIGHLIGHT, null);
            String searchQuery = data.getString(SEARCH_REGRX, null);
            int searchIndex = data.getInt(SEARCH_INDEX, 0);
            float scrollPercentage = data.getFloat(SCROLL_PERCENTAGE, -1);
            bookState = new AppUtil.BookState(chapterName, scrollPercentage, highlightCfi, searchQuery, searchIndex);
        }
        // animate is false here, so this first pager is never placed on the back stack.
        loadBookPagerFragment(chapterName, bookState, false);

        updateNightModeView(config.isNightMode());
        showToolBar(false, false);
    }

    /**
     * Searches the page-list TOC references in order and returns the resource href of the first
     * one whose fragment id equals breakId. It returns null when the book has no page list or
     * nothing matches, and showBook then builds a BookState with a null chapter.
     */
    private String getSpineHrefOfBreakId(String breakId) {
        if (folioBook.isPageList()) {
            for (int i = 0; i < folioBook.getmBook().getPageList().getTocReferences().size(); i++) {
                if (breakId.equals(folioBook.getmBook().getPageList().getTocReferences().get(i).getFragmentId())) {
                    return folioBook.getmBook().getPageList().getTocReferences().get(i).getResource().getHref();
                }
            }
        }
        return null;
    }

    /**
     * Closes both side frames and replaces the pager with a new fragment built from the loaded
     * book. Any orientation string other than HORIZONTAL selects vertical paging.
     */
    void loadBookPagerFragment(String chapterName, AppUtil.BookState bookState, boolean animate) {
        findViewById(R.id.menu_frame).setVisibility(View.GONE);
        findViewById(R.id.search_frame).setVisibility(View.GONE);

        DirectionalViewpager.Direction direction = config.getOrientation().equals(DirectionalViewpager.Direction.HORIZONTAL.toString())
                ? DirectionalViewpager.Direction.HORIZONTAL : DirectionalViewpager.Direction.VERTICAL;

        folioBookFragment = FolioBookFragment.newInstance(folioBook, mBook.getSpine().getSpineReferences(),
                folioBook.getmEpubFileName(), folioBook.getPageHrefFolderPath(), folioBook.getBaseUrl(),
                mBook.getMetadata().getLanguage(), direction.toString(), chapterName, bookState);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.book_fragment, folioBookFragment);
        // A back stack entry is added only for animated loads on phones.
        if (animate && !isTablet)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Creates a new tabs fragment on every call, so reloadTabletTaps always targets the latest
     * one.
     */
    void loadTapFragment() {
        bookTabsFragment = BookTabsFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.menu_frame, bookTabsFragment);
        fragmentTransaction.commit();
    }

    void loadSearchFragment() {
        // The search fragment instance is reused across calls, so whatever state it holds carries
        // over.
        if (bookSearchFragment == null)
            bookSearchFragment = BookSearchFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.search_frame, bookSearchFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void goBack() {
        // Back closes the open side frame first, search before menu, and asks before leaving the
        // book only when neither frame is open.
        if (findViewById(R.id.search_frame).getVisibility() == View.VISIBLE) {
            findViewById(R.id.search_frame).setVisibility(View.GONE);
        } else if (findViewById(R.id.menu_frame).getVisibility() == View.VISIBLE) {
            findViewById(R.id.menu_frame).setVisibility(View.GONE);
        } else {
            final AskDialog dialog = new AskDialog(this, "", getResources().getString(R.string.ask_to_close));
            dialog.setListener(new OnSelectOperationListener() {
                @Override
                public void selectedOperation(int operation) {
                    // 1 confirms closing the book
                    if (operation == 1) {
                        finish();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }

    }

    @Override
    public void goToPage(final String href, final AppUtil.BookState bookState) {
        // Bars are hidden at once. On phones any open frame fades out over a second, while the
        // pager is told to navigate after only 250 ms, so the jump starts while the fade is still
        // running.
        showToolBar(false, false);
        if (!isTablet) {
            final int animateDuration = 1000;
            if (findViewById(R.id.menu_frame).getVisibility() == View.VISIBLE) {
                UiUtilities.fade(findViewById(R.id.menu_frame), 1, 0, animateDuration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.menu_frame).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            if (findViewById(R.id.search_frame).getVisibility() == View.VISIBLE) {
                UiUtilities.fade(findViewById(R.id.search_frame), 1, 0, animateDuration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.search_frame).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        }

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                folioBookFragment.goToPage(href, bookState);
            }
        }, 250);

    }

    @Override
    public FolioBook getBook() {
        return folioBook;
    }


    @Override
    public void onBackPressed() {
        goBack();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the tablet panel widths for the new screen width. An open settings dialog is
        // rebuilt so it is sized and positioned for the new configuration.
        super.onConfigurationChanged(newConfig);
        if (isTablet) {
            setTabletFramesSize();
        }
        if (settingDialog != null && settingDialog.isShowing()) {
            settingDialog.dismiss();
            showSettingDialog();

        }
    }

    /**
     * With animate false, both bars switch visibility at once. On tablets the menu button follows
     * the bars, and hiding also closes the backdrop and both side panels.
     */
    void showToolBar(boolean show, boolean animate) {
        if (animate) {
            showHideTopBarWithAnimation(show);
            showHideBottomBarWithAnimation(show);
        } else {
            bookCustomBar.setVisibility(show ? View.VISIBLE : View.GONE);
            bookBottomView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (isTablet) {
            tabletMenuImageView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (!show) {
                showHideDimBackground(false);
                showHideTabletMenu(false);
                showHideTabletSearch(false);
            }
        }
    }

    /**
     * Night mode always wins. Otherwise the configured background colour picks the container
     * colour, and white is also the fallback for any value the switch does not list.
     */
    private void updateNightModeView(boolean nightModeChecked) {
        if (nightModeChecked) {
            findViewById(R.id.book_activity_container).setBackgroundResource(R.color.night_color);
            return;
        }

        switch (config.getBackgroundColor()) {
            case BookSettingDialog.BG_COLOR_WHITE:
            default:
                findViewById(R.id.book_activity_container).setBackgroundResource(R.color.white);
                break;
            case BookSettingDialog.BG_COLOR_BEIGE:
                findViewById(R.id.book_activity_container).setBackgroundResource(R.color.book_beige);
                break;
            case BookSettingDialog.BG_COLOR_YELLOW:
                findViewById(R.id.book_activity_container).setBackgroundResource(R.color.pale_yellow);
                break;
            case BookSettingDialog.BG_COLOR_GRAY:
                findViewById(R.id.book_activity_container).setBackgroundResource(R.color.gray);
                break;
        }
    }

    /**
     * Reflects currentFavorite in both the bar's bookmark toggle and the bookmark marker on the
     * page.
     */
    private void updateFavoriteView() {
        if (currentFavorite != null) {
            bookCustomBar.setBookMarkChecked(true);
            findViewById(R.id.bookmark_imageview).setVisibility(View.VISIBLE);
        } else {
            bookCustomBar.setBookMarkChecked(false);
            findViewById(R.id.bookmark_imageview).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, matching the registration in onResume. Config is saved
        // here so that settings changed since the last pause are kept.
        BookTabsFragment.bus.unregister(this);
        Config.saveConfig(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public String getConfigStyleFileUrl() {
        return "file:///android_asset/config_style.css";
    }

    @Override
    protected void onBookLoaded() {
        showBook();
        loadSearchFragment();
        loadTapFragment();
    }

    @Override
    protected void onBookLoadFailed(EpubUtil.BookLoadResult result) {
        // A null result shows no dialog. Otherwise known error codes get their own message, others
        // get the default one, and dismissing the dialog closes the activity.
        if (result != null) {
            String message = getResources().getString(R.string.error_message_default_error);
            switch (result.getErrorMessage()) {
                case "read_error":
                    message = getResources().getString(R.string.error_message_read_error);
                    break;
                case "unzip_error":
                    message = getResources().getString(R.string.error_message_no_free_space_error);
                    break;
            }
            final CustomAlertDialog dialog = new CustomAlertDialog(this, message, null);
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    @Override
    public void hideOrShowToolBar() {
        // Toggles both bars after 250 ms, based on the bottom bar's visibility at that moment.
        // While a footnote popup is showing, nothing changes.
        final int HIDE_DELAY = 250;
        bookBottomView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // if popup is shown dont change visibility
                if (footnoteDialog != null && footnoteDialog.isShowing()) {
                    return;
                }

                if (bookBottomView == null || bookCustomBar == null) return;

                if (bookBottomView.getVisibility() == View.VISIBLE) {
                    showToolBar(false, true);
                } else {
                    showToolBar(true, true);
                }
            }
        }, HIDE_DELAY);
    }

    @Override
    public void hideToolBarIfVisible() {
        // Animated hide; when the bars are already gone, the showHide helpers do nothing.
        if (bookBottomView == null || bookCustomBar == null) return;

        showToolBar(false, true);
    }

    @Override
    public void onPagerLoaded(int size) {
        // A pager of size pages maps to seek positions 0 to size - 1; for example, 10 pages give a
        // maximum of 9.
        bookBottomView.setSeekBarMax(size - 1);

        updateSeekBarStyle();
        bookBottomView.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // In right-to-left books the bar runs the other way, so positions are mirrored.
                // With max 9, bar position 2 means page index 7, and without a page list the text
                // reads "10/8".
                if (folioBook.isRtl()) {
                    progress = seekBar.getMax() - progress;
                }
                String progressText;
                // With a page list, the total is the title of the last page-list reference, and
                // the current label is the title of the reference at the mirrored progress index.
                if (folioBook.isPageList()) {
                    progressText = folioBook.getmBook().getPageList().getTocReferences().get(folioBook.getmBook().getPageList().getTocReferences().size()-1).getTitle() + "/" +
                            folioBook.getmBook().getPageList().getTocReferences().get(progress).getTitle();
                } else {
                    progressText = (seekBar.getMax() + 1) + "/" + (progress + 1);
                }

                bookBottomView.setSeekBarProgressText(progressText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pager gets the same mirrored index as the label. For example, releasing at 2
                // of max 9 in a right-to-left book seeks to 7.
                if (folioBook.isRtl()) {
                    folioBookFragment.setCurrentSeek(seekBar.getMax() - seekBar.getProgress());
                } else {
                    folioBookFragment.setCurrentSeek(seekBar.getProgress());
                }

            }
        });
    }

    @Override
    public void onPageSelected(int position, String href, String currentPageNum) {
        this.currentPageNum = currentPageNum;
        String progressText;
        // Total from the seek bar maximum plus one. For example, max 9 and page "4" give "10/4";
        // with a page list, the total is replaced by the last page-list title.
        progressText = (bookBottomView.getSeekBarMax() + 1) + "/"+ currentPageNum;
        if (folioBook.isPageList()){
            String total = folioBook.getmBook().getPageList().getTocReferences().get(folioBook.getmBook().getPageList().getTocReferences().size()-1).getTitle();
            progressText = total + "/"+ currentPageNum;
        }
        // The position is mirrored before it reaches the bar. For example, pager index 3 with max
        // 9 sets the bar to 6 in a right-to-left book.
        if(folioBook.isRtl()){
            position = bookBottomView.getSeekBarMax() - position;
        }
        bookBottomView.setSeekBarProgress(position, progressText);
    }

    private void updateSeekBarStyle() {
    }

    @Override
    public void onBookmarkChange(Favorite favorite) {
        // Compares references, so a different object that holds the same bookmark still counts as
        // a change and refreshes the view and the tabs.
        if (currentFavorite != favorite) {
            currentFavorite = favorite;
            updateFavoriteView();
            reloadTabletTaps();
        }
    }

    @Override
    public void showAlert(String message, String baseUrl) {

        // Kept in a field so the delayed toolbar toggle can see whether it is still showing.
        footnoteDialog = new CustomAlertDialog(this, message, baseUrl);
        footnoteDialog.show();
    }

    @Override
    public void showTextSelectionMenu(final Highlight highlight, final String className, int x, int y, final int width, final int height) {
        // Only one selection popup exists at a time; an earlier one is dismissed first.
        if (highlightWindow != null && highlightWindow.isShowing()) {
            highlightWindow.dismiss();
        }

        if (highlight != null)
            setSelectedText(highlight.getContent());

        HighlightWindow contentView = new HighlightWindow(this, className != null, true, new HighlightWindowListener() {
            @Override
            public void highlightColorSelected(String highlightColor) {
                String highlightId = null;
                String highlightNote = null;
                // For an existing highlight, its hash and note are passed along with the new
                // colour. A fresh selection passes null for both.
                if (highlight != null) {
                    highlightId = highlight.getHash();
                    highlightNote = highlight.getNote();
                }
                folioBookFragment.highlight(highlightColor, highlightNote, className, highlightId);
                highlightWindow.dismiss();
                reloadTabletTaps();
            }

            @Override
            public void deleteBtnSelected() {
                folioBookFragment.highlightRemove(className);
                highlightWindow.dismiss();
                reloadTabletTaps();
            }

            @Override
            public void noteBtnSelected() {
                highlightWindow.dismiss();
                NoteDialog dialog = new NoteDialog(BookActivity.this, new AddNoteListener() {
                    @Override
                    public void onSaveBtnClicked(String title, String note) {
                        String highlightId = null;
                        String highLightColor = HighlightWindow.HIGHLIGHT_COLOR_GREEN;
                        if (highlight != null) {
                            highlightId = highlight.getHash();
                            highLightColor = highlight.getStyle();
                        }
                        folioBookFragment.highlight(highLightColor, note, className, highlightId);
                        reloadTabletTaps();
                    }
                });

                if (highlight != null)
                    dialog.setNote(highlight.getNote());
                dialog.show();
            }

            @Override
            public void copyTextBtnSelected() {
                // Copy and share both append the book name and current page label to the selected
                // text.
                Utilities.copyToClipboard(BookActivity.this, concatenateTextWithBookInfo(selectedText));
                highlightWindow.dismiss();
            }

            @Override
            public void shareBtnSelected() {
                Utilities.shareText(BookActivity.this, concatenateTextWithBookInfo(selectedText));
                highlightWindow.dismiss();
            }
        });
        highlightWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable is set because on older platform versions a PopupWindow without
        // one ignores outside touches and does not dismiss.
        highlightWindow.setBackgroundDrawable(new BitmapDrawable());
        highlightWindow.setTouchable(true);
        highlightWindow.setFocusable(true);
        highlightWindow.setOutsideTouchable(true);
        showPopuoWindow(highlightWindow, x, y, width, height);
        hideToolBarIfVisible();
    }

    /**
     * The result is the text, a blank line, then a line with the book label and name and a line
     * with the page label and currentPageNum.
     */
    private String concatenateTextWithBookInfo(String text) {
        return text + "\n\n" + getString(R.string.book_text) + " " + book_name + "\n" + getString(R.string.page_text) + " " + currentPageNum;
    }

    /**
     * Measures the popup, then places it above the selection if it fits there with two paddings to
     * spare, below it otherwise, and in the middle of the screen if neither fits. That chosen
     * top-edge y is finally turned into an offset from the screen centre.
     */
    public void showPopuoWindow(PopupWindow popupWindow, int x, int y, int width, int height) {
        Rect rect = new Rect(x, y, x + width, y + height);
        popupWindow.getContentView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int popupHeight = popupWindow.getContentView().getMeasuredHeight();
        int popupWidth = popupWindow.getContentView().getMeasuredWidth();

        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        int padding = Utilities.dpToPx(this, 20);
        int distanceFromTop = rect.top;
        int distanceFromBottom = screenHeight - rect.bottom;

        int offsetY;
        if (distanceFromTop > popupHeight + padding * 2)
            offsetY = rect.top - padding - popupHeight;
        else if (distanceFromBottom > popupHeight + padding * 2)
            offsetY = rect.bottom + padding * 2;
        else
            offsetY = screenHeight / 2 - popupHeight / 2;

        // The top-edge value becomes a centre-relative offset for Gravity.CENTER, plus one
        // padding. Example: screen 2000, popup 200, padding 60, selection 800 to 900: the chosen
        // top is 540, the offset is -300, and the popup spans 600 to 800, ending right at the
        // selection.
        offsetY += popupHeight / 2 - screenHeight / 2 + padding;
        popupWindow.showAtLocation((View) findViewById(R.id.book_activity_container), Gravity.CENTER, 0, offsetY);
    }

    @Override
    public void setSelectedText(String text) {
        selectedText = text;
    }

    @Override
    public String getConfigStyleClasses() {
        return config.toString();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.book_fragment);
    }


    /**
     * Opens the book at a page-list break id. The id is stored even when null; showBook then
     * ignores it, and because no PAGE_HREF is set, the book opens without a start chapter.
     */
    public static void openBookActivity(Context context, String epubName, String epubPath, String breakId) {

        Intent intent = new Intent(context, BookActivity.class);
        intent.putExtra(BOOK_TITLE, epubName);
        intent.putExtra("com.gallelio.epub_path", epubPath);
        intent.putExtra("epub_source_type", EpubSourceType.SD_CARD);
        intent.putExtra(BREAK_ID, breakId);
        context.startActivity(intent);
    }

    /**
     * Adds each position extra only when it carries a value. The search index is stored only
     * together with non-empty search text, and the scroll percentage only when >= 0.
     */
    public static void openBookActivity(Context context, String epubName, String epubPath, String pageHref, String highLightId, String searchText, int searchIndex, float scrollPercentage) {

        Intent intent = new Intent(context, BookActivity.class);
        intent.putExtra(BOOK_TITLE, epubName);
        intent.putExtra("com.gallelio.epub_path", epubPath);
        intent.putExtra("epub_source_type", EpubSourceType.SD_CARD);

        if (pageHref != null) {
            intent.putExtra(PAGE_HREF, pageHref);
        }

        if (highLightId != null) {
            intent.putExtra(HIGHLIGHT, highLightId);
        }

        if (searchText != null && !searchText.isEmpty()) {
            intent.putExtra(SEARCH_REGRX, searchText);
            intent.putExtra(SEARCH_INDEX, searchIndex);
        }

        if (scrollPercentage >= 0) {
            intent.putExtra(SCROLL_PERCENTAGE, scrollPercentage);
        }

        context.startActivity(intent);
    }

    /**
     * Receives delete messages from the tabs fragment. A deleted bookmark makes the pager
     * recalculate its bookmark state, a deleted highlight or note removes the highlight by page
     * href and id, and other senders are ignored.
     */
    @Subscribe
    public void getMessage(BookTabsFragment.DeleteMessage message) {
        if (message.sender.equals(BookTabsFragment.DeleteMessage.SENDER_BOOKMARK)) {
            folioBookFragment.calculateBookmark();
        } else if (message.sender.equals(BookTabsFragment.DeleteMessage.SENDER_HIGHLIGHT) || message.sender.equals(BookTabsFragment.DeleteMessage.SENDER_NOTE)) {
            folioBookFragment.highlightRemoveWithHash(message.pageHref, message.id);
        }
    }

    /**
     * After 400 ms on the main thread, reloads the tabs fragment so its bookmark, highlight and
     * note lists pick up changes. It does nothing until loadTapFragment has created that fragment.
     */
    private void reloadTabletTaps() {
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bookTabsFragment != null) {
                    bookTabsFragment.reload();
                }
            }
        }, 400);
    }


}
