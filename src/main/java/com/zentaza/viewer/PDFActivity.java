/*
 * Shows a stored publication in a full-screen page viewer with a sliding overlay of top and bottom
 * bars, a thumbnail strip, text search, a brightness slider, and bookmark and note lists kept in a
 * local database. onCreate loads the publication from the intent id and starts a timed analytics
 * event. onStart builds the image loader, builds the whole view tree through createUI, and then
 * restores brightness and the last page from preferences; onPause saves the page, and onStop ends
 * the events and shuts the loader down. Page moves in the reader view update the page toast, the
 * strip selection and analytics, while search hits pass through the shared SearchTaskResult holder
 * back into the reader view. The flags mButtonsVisible and mTopBarIsSearch record which bars are
 * showing, and the show, hide and search-mode methods check them before acting.
 */
package com.zentaza.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zentaza.core.Publication;
import com.zentaza.core.util.IOUtil;
import com.zentaza.core.util.SecureBitmapDownloader;
import com.zentaza.data.ZentazaApi;
import com.zentaza.reader.ZentazaReader;
import com.zentaza.reader.R;
import com.flurry.android.FlurryAgent;
import com.gardenex.utils.Log;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class PDFActivity extends Activity
{
    private PDFReaderView mDocView;
    private TextView mTitleView;
    private SeekBar mSeekBar;
    private LinearLayout mSeekBarLayout;
    private RelativeLayout mBottomBarLayout;
    private View mButtonsView;
    /**
     * True while the overlay bars are shown or sliding in. showButtons and hideButtons test it so
     * a second call does not start the same animation again.
     */
    private boolean mButtonsVisible;
    private ImageButton mBrightnessButton, mSearchButton, mCancelButton;
    private ImageButton mSearchBack, mSearchFwd, mBookmarkButton, mNoteButton;
    private EditText mSearchText;
    private SearchTask mSearchTask;
    /**
     * True when the top bar switcher shows its search child (index 1) instead of the title child
     * (index 0).
     */
    private boolean mTopBarIsSearch;
    private ViewAnimator mTopBarSwitcher;
    /**
     * Built in onStart and shut down in onStop, so it exists only between those two calls;
     * ImageAdapter.getView depends on it.
     */
    private Picasso picasso;
    private EcoGallery mGalleryView;
    private Toast mPageToast;

    private DbHandler db;
    /**
     * Last orientation acted on, so onConfigurationChanged rebuilds the page adapter only when the
     * orientation really changes.
     */
    private int mOldOrientation;

    private ZentazaApi.Config config;

    private Publication publication;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before anything else because the application id selects where the publication
        // info is read and is also passed to the reader view and the image downloader.
        config = ZentazaReader.getInstance(this).getConfig();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mOldOrientation = getResources().getConfiguration().orientation;

        // A missing extra gives 0, which the check below treats as invalid just like a negative
        // id.
        int pubId = getIntent().getIntExtra("com.zentaza.viewer.Id", 0);
        Log.debug("Opening publication: " + pubId);

        if (pubId <= 0)
        {
            Log.error("Wrong publication id: " + pubId);
            finish();
        }
        else
        {
            // The saved info for this id is read from local storage; a null result means it could
            // not be loaded, and the activity closes with a message.
            publication = IOUtil.readInfo(this, config.getApplicationId(), pubId);

            if (publication == null)
            {
                Toast.makeText(this, getString(R.string.error_open_pub), Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                db = new DbHandler(this);

                // The parameters of the timed "Read" event. The book, title and preview ids are
                // added only when no publisher id is configured.
                Map<String, String> prms = new HashMap<String, String>();
                prms.put("Title", publication.title);

                if (config.getPublisherId() == null)
                {
                    prms.put("BookId", Integer.toString(publication.id));
                    prms.put("TitleId", Integer.toString(publication.periodicalId));
                    prms.put("Preview", Integer.toString(publication.preview));
                }

                // Timed event, so it runs until endTimedEvent("Read") in onStop.
                FlurryAgent.logEvent("Read", prms, true);
            }
        }
    }

    /**
     * Builds the reader view, the search task, the overlay and all listeners, then sets the
     * content view. It runs on every onStart and replaces the previous view tree, so it must not
     * rely on state from an earlier run beyond the fields it assigns itself.
     */
    public void createUI()
    {
        mDocView = new PDFReaderView(this, publication, config.getApplicationId())
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Any touch on the page closes the brightness slider opened by the brightness
                // button.
                mSeekBarLayout.setVisibility(View.GONE);
                return super.onDown(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // A confirmed single tap toggles the overlay bars. Returning true consumes it, so
                // the reader view does not treat it as anything else.
                if (mButtonsVisible)
                    hideButtons();
                else
                    showButtons();

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Zoom steps by one unit per double tap and wraps back to 1 past 9, for example 1,
                // 2, ..., 9, then 10 becomes 1. A pinched scale such as 1.5 goes to 2.5.
                float scale = getScale() + 1;

                if (scale > 9)
                    scale = 1;

                setScale(scale);
                requestLayout();

                return true;
            }

            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh)
            {
                super.onSizeChanged(w, h, oldw, oldh);

                // A zero width comes with a view that is not laid out; the cached page images are
                // dropped only for a real size.
                if (w != 0)
                    clearCache();
            }

            @Override
            protected void onMoveToChild(int i)
            {
                // i is the index of a view in the reader, which can hold two pages;
                // getPositionToSingle turns it into a single-page index, and the adapter turns
                // that into the printed page number, for example preview pages {1, 5, 9} at index
                // 1 give 5.
                int realPage = getPositionToSingle(i);
                int numberToDisplay = ((ImageAdapter) mGalleryView.getAdapter()).getPageNumber(realPage);

                // Cancelling the one reused toast before showing it again makes quick page turns
                // replace the number instead of queueing one toast per page.
                mPageToast.cancel();
                mPageToast.setText(Integer.toString(numberToDisplay));
                mPageToast.show();

                Map<String, String> prms = new HashMap<String, String>();
                prms.put("Title", publication.title);
                prms.put("Page", Integer.toString(numberToDisplay));

                if (config.getPublisherId() == null)
                {
                    prms.put("BookId", Integer.toString(publication.id));
                    prms.put("TitleId", Integer.toString(publication.periodicalId));
                }

                FlurryAgent.logEvent("Pages", prms, true);

                // The strip keeps its item views on a selection change; rebinding them moves the
                // mark to the page on screen.
                ((ImageAdapter) mGalleryView.getAdapter()).notifyDataSetChanged();
                mGalleryView.setSelection(realPage, true);

                // When a stored search hit belongs to another page, the reader's children are set
                // up again against the page now shown.
                if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber != realPage)
                    resetupChildren();
            }
        };

        // Picks the page layout for the current orientation; onConfigurationChanged calls it again
        // when the orientation changes.
        mDocView.setPageAdapter(getResources().getConfiguration().orientation);
        mPageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mPageToast.setGravity(Gravity.RIGHT | Gravity.TOP, 0, 0);

        // Search results come back through onTextFound. The hit is stored in the static
        // SearchTaskResult holder, which search(), the text watcher and the reader view all read,
        // and then the reader view jumps to the hit page.
        mSearchTask = new SearchTask(this, publication)
        {
            @Override
            protected void onTextFound(SearchTaskResult result)
            {
                SearchTaskResult.set(result);

                // Ask the ReaderView to move to the resulting page
                mDocView.onGalleryPageChange(result.pageNumber);
            }
        };

        // Make and add buttons view
        makeButtonsView();

        mBrightnessButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancels the pending auto-hide so the bars stay while the slider is in use.
                handler.removeCallbacks(hideTask);
                mSeekBarLayout.setVisibility(View.VISIBLE);
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // As with brightness, the bars stay up once search mode is entered.
                handler.removeCallbacks(hideTask);
                searchModeOn();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchModeOff();
            }
        });

        // Search invoking buttons are disabled while there is no text specified
        mSearchBack.setEnabled(false);
        mSearchFwd.setEnabled(false);
        // Grey tint marks the disabled state; the text watcher switches it to white once text is
        // present.
        mSearchBack.setColorFilter(Color.argb(255, 128, 128, 128));
        mSearchFwd.setColorFilter(Color.argb(255, 128, 128, 128));

        // React to interaction with the text widget
        mSearchText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                boolean haveText = s.toString().length() > 0;
                mSearchBack.setEnabled(haveText);
                mSearchFwd.setEnabled(haveText);

                if (haveText)
                {
                    mSearchBack.setColorFilter(Color.argb(255, 255, 255, 255));
                    mSearchFwd.setColorFilter(Color.argb(255, 255, 255, 255));
                }
                else
                {
                    mSearchBack.setColorFilter(Color.argb(255, 128, 128, 128));
                    mSearchFwd.setColorFilter(Color.argb(255, 128, 128, 128));
                }

                // Remove any previous search results
                if (SearchTaskResult.get() != null && !mSearchText.getText().toString().equals(SearchTaskResult.get().txt))
                {
                    SearchTaskResult.set(null);
                    mDocView.resetupChildren();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // React to Done button on keyboard
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The Done action searches forward. Returning false lets the editor still run its
                // default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    search(1);

                return false;
            }
        });

        mSearchText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Hardware Enter on key-down also searches forward; false lets the key go on to
                // the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                    search(1);

                return false;
            }
        });

        // Activate search invoking buttons
        mSearchBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Direction -1 searches backward from the current page, +1 forward.
                search(-1);
            }
        });

        mSearchFwd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                search(1);
            }
        });

        mBookmarkButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Bookmarks are read from the database on each tap, so the list always reflects
                // adds and deletes made since the last time it was opened.
                final List<Note> bookmarks = db.getAllNotes("bookmark", publication.id);

                AlertDialog.Builder addBuilder = new AlertDialog.Builder(PDFActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                final View noteView = inflater.inflate(R.layout.vw_add_note, null);
                // Bookmarks share the note layout but have only a name, so the description field
                // is hidden and saved as an empty string.
                noteView.findViewById(R.id.etDesc).setVisibility(View.GONE);

                addBuilder.setTitle(R.string.add_bookmark);
                addBuilder.setView(noteView);
                addBuilder.setNegativeButton(android.R.string.cancel, null);
                addBuilder.setPositiveButton(R.string.btn_done, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String name = ((EditText) noteView.findViewById(R.id.etName)).getText().toString();

                        // An empty name becomes the bookmark label plus the next count, for
                        // example with 2 bookmarks it gets number 3.
                        if (name.equals(""))
                            name = String.format("%s %d", getString(R.string.bookmark), bookmarks.size() + 1);

                        // The bookmark records the reader's current page, not the page shown when
                        // the list was opened.
                        Note note = new Note(publication.id, "bookmark", mDocView.getPage(), name, "");
                        db.addNote(note);
                    }
                });

                final AlertDialog addDialog = addBuilder.create();

                AlertDialog.Builder listBuilder = new AlertDialog.Builder(PDFActivity.this);

                listBuilder.setTitle(R.string.bookmarks);
                listBuilder.setAdapter(new NoteAdapter(PDFActivity.this, bookmarks), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Tapping a list entry jumps to the page saved with that bookmark.
                        if (bookmarks.size() != 0)
                            mDocView.setPage(bookmarks.get(which).getPage());
                    }
                });

                listBuilder.setNegativeButton(R.string.btn_close, null);

                listBuilder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The list's Add button opens the prepared add dialog; the list itself
                        // closes as a normal button press.
                        addDialog.show();
                    }
                });

                final AlertDialog ad = listBuilder.create();

                // With no bookmarks there is no list to long-press, so the dialog is shown without
                // the delete handler.
                if (bookmarks.size() == 0)
                {
                    ad.show();
                }
                else
                {
                    // The dialog's ListView exists only once the dialog has been shown, so the
                    // long-press handler is attached in the show listener.
                    ad.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            ListView lv = ad.getListView();
                            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                            {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    // position indexes the same list the adapter was built from,
                                    // so it matches the row that was pressed.
                                    final Note note = bookmarks.get(position);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(PDFActivity.this);

                                    builder.setTitle(R.string.delete_bookmark);
                                    builder.setMessage(note.getMetaName());
                                    builder.setNegativeButton(android.R.string.no, null);
                                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            // After a delete the list closes instead of
                                            // refreshing; reopening reads the database again.
                                            db.deleteNote(note);
                                            ad.dismiss();
                                        }
                                    });

                                    builder.show();

                                    // true consumes the long press, so a plain click (jump to
                                    // page) does not follow.
                                    return true;
                                }
                            });
                        }
                    });

                    ad.show();
                }
            }
        });

        mNoteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Same flow as bookmarks, but notes keep both a name and a description and can be
                // edited by tapping them.
                final List<Note> notes = db.getAllNotes("note", publication.id);

                AlertDialog.Builder addBuilder = new AlertDialog.Builder(PDFActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                final View noteView = inflater.inflate(R.layout.vw_add_note, null);

                addBuilder.setTitle(R.string.add_note);
                addBuilder.setView(noteView);
                addBuilder.setNegativeButton(android.R.string.cancel, null);
                addBuilder.setPositiveButton(R.string.btn_done, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String name = ((EditText) noteView.findViewById(R.id.etName)).getText().toString();
                        String desc = ((EditText) noteView.findViewById(R.id.etDesc)).getText().toString();

                        // An empty name becomes the note label plus the next count, for example
                        // with 0 notes it gets number 1.
                        if (name.equals(""))
                            name = String.format("%s %d", getString(R.string.note), notes.size() + 1);

                        Note note = new Note(publication.id, "note", mDocView.getPage(), name, desc);
                        db.addNote(note);
                    }
                });

                final AlertDialog addDialog = addBuilder.create();

                AlertDialog.Builder listBuilder = new AlertDialog.Builder(PDFActivity.this);

                listBuilder.setTitle(R.string.notes);
                listBuilder.setAdapter(new NoteAdapter(PDFActivity.this, notes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (notes.size() != 0)
                        {
                            final Note note = notes.get(which);

                            // Tapping a note first jumps to its page and then opens an editor
                            // filled with its name and text.
                            mDocView.setPage(note.getPage());

                            ((EditText) noteView.findViewById(R.id.etName)).setText(note.getMetaName());
                            ((EditText) noteView.findViewById(R.id.etDesc)).setText(note.getMetaValue());

                            AlertDialog.Builder builder = new AlertDialog.Builder(PDFActivity.this);

                            builder.setTitle(R.string.edit_note);
                            // The editor uses the same noteView as the add dialog, so the
                            // prefilled fields are the ones the add dialog would show.
                            builder.setView(noteView);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(R.string.btn_done, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    String name = ((EditText) noteView.findViewById(R.id.etName)).getText().toString();
                                    String desc = ((EditText) noteView.findViewById(R.id.etDesc)).getText().toString();

                                    // An emptied name is numbered the same way as a new note, so
                                    // it counts the existing notes plus one.
                                    if (name.equals(""))
                                        name = String.format("%s %d", getString(R.string.note), notes.size() + 1);

                                    note.setMetaName(name);
                                    note.setMetaValue(desc);

                                    // The same Note object is changed in place and written back
                                    // through updateNote.
                                    db.updateNote(note);
                                }
                            });

                            builder.show();
                        }
                    }
                });

                listBuilder.setNegativeButton(R.string.btn_close, null);

                listBuilder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        addDialog.show();
                    }
                });

                final AlertDialog ad = listBuilder.create();

                if (notes.size() == 0)
                {
                    ad.show();
                }
                else
                {
                    // As with bookmarks, the long-press delete is wired after show because the
                    // dialog's ListView exists only then.
                    ad.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            ListView lv = ad.getListView();
                            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                            {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    final Note note = notes.get(position);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(PDFActivity.this);

                                    builder.setTitle(R.string.delete_note);
                                    builder.setMessage(note.getMetaName());
                                    builder.setNegativeButton(android.R.string.no, null);
                                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {

                                            // The note is removed from the database and the list
                                            // closes; it is read again the next time the button is
                                            // tapped.
                                            db.deleteNote(note);
                                            ad.dismiss();
                                        }
                                    });

                                    builder.show();

                                    return true;
                                }
                            });
                        }
                    });

                    ad.show();
                }
            }
        });

        RelativeLayout layout = new RelativeLayout(this);
        // The reader fills the parent, and the buttons view is added after it so it is drawn on
        // top of the pages.
        layout.addView(mDocView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.addView(mButtonsView);
        layout.setBackgroundResource(R.drawable.vw_tiled_background);
        layout.setBackgroundResource(R.color.canvas);
        setContentView(layout);

        // The bars slide in on start and hide after 3000 ms unless a touch on the strip, the
        // brightness button or the search button cancels the task.
        showButtons();
        handler.postDelayed(hideTask, 3000);
    }

    /**
     * Slides the top bar down from above and the bottom bar up from below over 200 ms. Each bar is
     * made visible when its animation starts so it is drawn while moving in.
     */
    public void showButtons()
    {
        if (!mButtonsVisible)
        {
            mButtonsVisible = true;

            // The start offset is the bar's own height, so it starts fully off-screen; a bar not
            // yet laid out has height 0 and just appears.
            Animation anim = new TranslateAnimation(0, 0, -mTopBarSwitcher.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mTopBarSwitcher.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                }
            });

            mTopBarSwitcher.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, mBottomBarLayout.getHeight(), 0);

            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mBottomBarLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                }
            });

            mBottomBarLayout.startAnimation(anim);
        }
    }

    /**
     * Slides the bars away and hides the keyboard that search mode may have opened. The top bar
     * stays visible until its 200 ms animation ends; the bottom bar is set invisible when its 300
     * ms animation starts.
     */
    public void hideButtons()
    {
        if (mButtonsVisible)
        {
            mButtonsVisible = false;
            hideKeyboard();

            Animation anim = new TranslateAnimation(0, 0, 0, -mTopBarSwitcher.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mTopBarSwitcher.setVisibility(View.INVISIBLE);
                }
            });

            mTopBarSwitcher.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, 0, mBottomBarLayout.getHeight());
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mBottomBarLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                }
            });

            mBottomBarLayout.startAnimation(anim);
        }
    }

    /**
     * Switches the top bar to the search field, focuses it and asks for the soft keyboard. The
     * flag stops a second call from focusing and switching again.
     */
    void searchModeOn()
    {
        if (!mTopBarIsSearch)
        {
            mTopBarIsSearch = true;
            //Focus on EditTextWidget
            mSearchText.requestFocus();
            showKeyboard();
            mTopBarSwitcher.setDisplayedChild(1);
        }
    }

    /**
     * Leaving search mode hides the keyboard, returns to the title bar and clears the shared
     * search hit, so no highlight is left on the pages.
     */
    void searchModeOff()
    {
        if (mTopBarIsSearch)
        {
            mTopBarIsSearch = false;
            hideKeyboard();
            mTopBarSwitcher.setDisplayedChild(0);
            SearchTaskResult.set(null);
            // Make the ReaderView act on the cleared search result
            mDocView.resetupChildren();
        }
    }

    /**
     * Inflates the overlay, wires the thumbnail strip to the reader and looks up every control
     * that createUI and the show/hide methods use. It must run before any of them touch these
     * fields.
     */
    public void makeButtonsView()
    {
        mButtonsView = getLayoutInflater().inflate(R.layout.vw_buttons, null);
        mGalleryView = (EcoGallery) mButtonsView.findViewById(R.id.vw_gl);
        mGalleryView.setAdapter(new ImageAdapter(this, publication));
        mGalleryView.setOnItemClickListener(new CustomAdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(CustomAdapterView<?> parent, View view, int position, long id)
            {
                // position is a strip index, which is a single-page index, so it goes straight to
                // the reader's gallery page change.
                mDocView.onGalleryPageChange(position);
            }
        });

        mGalleryView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Any touch on the strip cancels the auto-hide; returning false leaves the touch
                // to the gallery for scrolling and clicks.
                handler.removeCallbacks(hideTask);
                return false;
            }
        });

        mTitleView = (TextView) mButtonsView.findViewById(R.id.docNameText);
        mBrightnessButton = (ImageButton) mButtonsView.findViewById(R.id.brightnessButton);
        mSearchButton = (ImageButton) mButtonsView.findViewById(R.id.searchButton);
        mCancelButton = (ImageButton) mButtonsView.findViewById(R.id.cancel);
        mTopBarSwitcher = (ViewAnimator) mButtonsView.findViewById(R.id.switcher);
        mSearchBack = (ImageButton) mButtonsView.findViewById(R.id.searchBack);
        mSearchFwd = (ImageButton) mButtonsView.findViewById(R.id.searchForward);
        mSearchText = (EditText) mButtonsView.findViewById(R.id.searchText);
        mSeekBar = (SeekBar) mButtonsView.findViewById(R.id.seekBar1);
        mSeekBarLayout = (LinearLayout) mButtonsView.findViewById(R.id.seekBarLayout);
        mBottomBarLayout = (RelativeLayout) mButtonsView.findViewById(R.id.lowerButtons);
        mBookmarkButton = (ImageButton) mButtonsView.findViewById(R.id.bookmarkButton);
        mNoteButton = (ImageButton) mButtonsView.findViewById(R.id.noteButton);

        // The bars start invisible, in title mode, so the first showButtons slides them in. The
        // flags are reset with them, as a start after a stop builds the bars anew.
        mTopBarSwitcher.setVisibility(View.INVISIBLE);
        mBottomBarLayout.setVisibility(View.INVISIBLE);
        mButtonsVisible = false;
        mTopBarIsSearch = false;

        // The system setting is read on a 0 to 255 scale, with 0 when missing. Dividing by 2.55
        // maps it to the 0 to 100 slider, for example 128 gives 50.
        int brightness = Settings.System.getInt(getContentResolver(), "screen_brightness", 0);
        mSeekBar.setProgress((int) (brightness / 2.55f));

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Slider progress 0 to 100 becomes window brightness 0.0 to 1.0 and is saved each
                // time it changes.
                setBrightness(progress / 100f, true);
            }
        });
    }

    /**
     * Sets the brightness of this window only, not the system setting. Values under 0.1 are raised
     * to 0.1, so progress 5 gives 0.1, not 0.05.
     */
    public void setBrightness(float value, boolean save)
    {
        float brightness = value;

        if (value < 0.1)
            brightness = 0.1f;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);

        if (save)
        {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // The value is read back from the window, and the -1 (no override) value is not
            // stored; commit writes synchronously.
            float nBrightness = getWindow().getAttributes().screenBrightness;

            if (nBrightness != -1)
                edit.putFloat("brightness", nBrightness);

            edit.commit();
        }
    }

    /**
     * Holds the views of one strip item so getView can reuse them without looking them up again,
     * together with the page number and strip position bound to the item.
     */
    public class ViewHolder
    {
        public TextView Title;
        public ImageView icon;
        public int page;
        public int position;
    }

    /**
     * Feeds the thumbnail strip. The pages array maps each strip position to a printed page
     * number: for a preview it copies the preview page list, otherwise it holds 1 to pagesCount,
     * for example 4 pages give {1, 2, 3, 4}.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Publication publication = null;
        private int pages[] = new int[0];

        public ImageAdapter(Context c, Publication publication)
        {
            mInflater = LayoutInflater.from(c);
            this.publication = publication;

            if (publication.preview == 1)
            {
                // A preview without a page list keeps the empty array, so the strip has no items.
                if (publication.previewPages != null && publication.previewPages.length != 0)
                {
                    pages = new int[publication.previewPages.length];
                    System.arraycopy(publication.previewPages, 0, pages, 0, publication.previewPages.length);
                }
            }
            else
            {
                int count = publication.pagesCount;
                pages = new int[count];

                for (int i = 0; i < count; i++)
                    pages[i] = i + 1;
            }
        }

        public int getPageNumber(int position)
        {
            // Positions past the end give 0 instead of throwing.
            return (this.publication != null && position < pages.length) ? pages[position] : 0;
        }

        public int getCount()
        {
            return (publication == null) ? 0 : pages.length;
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.vw_gallery_view_item, parent, false);
                holder.Title = (TextView) convertView.findViewById(R.id.tv_Title);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_Cover);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.Title.setText(Integer.toString(pages[position]));
            holder.page = pages[position];
            holder.position = position;

            if (!isPageDouble(position, pages[position]))
                holder.icon.setPadding(0, 0, 10, 0);
            else
                holder.icon.setPadding(0, 0, 0, 0);

            // The item for the page shown in the reader gets a light blue number; all others are
            // white. The mark moves only when the views are rebound, as onMoveToChild does.
            if (mDocView.getPositionToSingle(mDocView.getDisplayedViewIndex()) == position)
                holder.Title.setTextColor(Color.parseColor("#99ddfa"));
            else
                holder.Title.setTextColor(Color.WHITE);

            // Thumbnails are looked up by page number in the publication's directory; a missing
            // file shows the no-image drawable, an existing one shows it while the file loads.
            File thumbFile = new File(IOUtil.getPubDir(PDFActivity.this, publication.id), pages[position] + "_t.fif");

            if (!thumbFile.exists())
                picasso.load(R.drawable.vw_gnoimage).into(holder.icon);
            else
                picasso.load(thumbFile.getAbsolutePath()).placeholder(R.drawable.vw_gnoimage).into(holder.icon);

            return convertView;
        }

        /**
         * True when this page and the next strip entry form a pair: an even page followed directly
         * by page + 1. With {1, 2, 3, 4}, page 2 is double (3 follows), page 1 is odd and page 4
         * is last, so both are false. Pairs drop the right padding so the two thumbnails sit
         * together.
         */
        protected Boolean isPageDouble(int position, int page)
        {
            if (page % 2 == 1)
                return false;

            if (pages.length == position + 1)
                return false;

            if (page + 1 != pages[position + 1])
                return false;

            return true;
        }
    }

    void showKeyboard()
    {
        // The service can be absent, so the call is skipped on null.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.showSoftInput(mSearchText, 0);
    }

    void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    // to be triggered by menu or button
    void search(int direction)
    {
        hideKeyboard();

        int displayPage = mDocView.getPositionToSingle(mDocView.getDisplayedViewIndex());

        SearchTaskResult r = SearchTaskResult.get();
        int searchPage = r != null ? r.pageNumber : -1;

        // The single-page flag tells the task whether the reader shows one page or pairs.
        mSearchTask.go(mSearchText.getText().toString(), direction, displayPage, searchPage, mDocView.isPageSingle());
    }

    // for search button
    @Override
    public boolean onSearchRequested()
    {
        if (mButtonsVisible && mTopBarIsSearch)
            hideButtons();
        else
        {
            showButtons();
            searchModeOn();
        }

        return super.onSearchRequested();
    }

    // for prepareOptionsMenu device button
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (mButtonsVisible && !mTopBarIsSearch)
            hideButtons();
        else
        {
            showButtons();
            searchModeOff();
        }

        return false;
    }

    /**
     * Created on the thread that builds the activity, so hideTask runs on the UI thread where the
     * bars can be changed.
     */
    private Handler handler = new Handler();

    /**
     * The TimerTask is only used as a Runnable for the handler's postDelayed and removeCallbacks;
     * no Timer runs it.
     */
    private TimerTask hideTask = new TimerTask()
    {
        @Override
        public void run()
        {
            hideButtons();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (mOldOrientation != newConfig.orientation)
        {
            mDocView.setPageAdapter(newConfig.orientation);
            mOldOrientation = newConfig.orientation;
        }
    }

    /**
     * Restores the saved brightness and page; it needs createUI to have run first because it uses
     * the slider and the reader view.
     */
    protected void readPreferences()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        float defaultBrightness = prefs.getFloat("brightness", 0);

        if (defaultBrightness > 0)
        {
            // setProgress also fires the slider listener, so a stored 0.45 becomes progress 45 and
            // brightness 0.45. The direct call then applies the exact stored value without saving
            // it again.
            mSeekBar.setProgress((int) (100 * defaultBrightness));
            setBrightness(defaultBrightness, false);
        }

        if (mDocView != null)
            mDocView.onGalleryPageChange(prefs.getInt("page" + publication.id, 0));
    }

    @Override
    protected void onPause()
    {
        // Any running search is stopped before the activity leaves the foreground.
        mSearchTask.stop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        if (mDocView != null)
        {
            // The page is saved as a single-page index, the same form readPreferences passes to
            // onGalleryPageChange.
            int pos = mDocView.getPositionToSingle(mDocView.getDisplayedViewIndex());
            edit.putInt("page" + publication.id, pos);
        }

        edit.commit();

        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A new loader is built on each start because onStop shuts the previous one down; it must
        // exist before createUI so the strip can load thumbnails.
        picasso = new Picasso.Builder(this).downloader(new SecureBitmapDownloader(config.getApplicationId())).build();
        createUI();

        // Removing the window background avoids drawing it under the full-screen layout, which
        // sets its own background.
        getWindow().setBackgroundDrawable(null);
        readPreferences();

        // A page from the intent, when above 1, is applied after readPreferences and so replaces
        // the page restored from preferences.
        int page = getIntent().getIntExtra("com.zentaza.viewer.Page", 1);

        if (page > 1)
            mDocView.setPage(page);

        setTitle(publication.title);
        mTitleView.setText(publication.title);
    }

    @Override
    protected void onStop()
    {
        // Ends both timed events opened in onCreate and onMoveToChild, so their duration covers
        // the time the activity was visible.
        FlurryAgent.endTimedEvent("Pages");
        FlurryAgent.endTimedEvent("Read");

        super.onStop();

        picasso.shutdown();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
