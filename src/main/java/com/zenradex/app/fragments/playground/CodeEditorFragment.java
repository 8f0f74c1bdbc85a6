/*
 * Runs an in-app code editor: it colours the code, highlights matching brackets, auto-closes
 * brackets, quotes and HTML tags, suggests words in a popup, zooms text with a pinch, shows a bar
 * with author, votes and a public switch, and runs code. Edits pass through the three TextWatcher
 * callbacks in order. beforeTextChanged records the old text and the edit start. onTextChanged
 * stores the code in the CodeManager under codeKey and widens space deletions to a whole indent
 * step. afterTextChanged finds the current word, shows suggestions and inserts the closing text.
 * Fields such as cursorPosition, selectionDept, isWrited, blockAutocomplete, tagEnded and
 * isHighligiting carry state between these callbacks and applyStyling, which replaces the whole
 * text with a coloured copy once the background-built highlighter exists.
 */
package com.zenradex.app.fragments.playground;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.AutoCompleteListAdapter;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.parsers.SpanStyle;
import com.zenradex.app.parsers.SyntaxHighlighter;
import com.zenradex.app.views.playground.AccessoryView;
import com.zenradex.app.views.playground.AdvancedEditText;
import com.zenradex.app.views.playground.CodeOutputView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.CompileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is the editor's TextWatcher, the code bar's global-layout listener (used to detect
 * the soft keyboard), the handler for accessory-row keys and the editor's restyle callback, so all
 * four feed the same shared fields below.
 */
public class CodeEditorFragment extends CodeFragment implements TextWatcher,
                                                                ViewTreeObserver.OnGlobalLayoutListener, AccessoryView.IAccessoryView, AdvancedEditText.OnApplyStilingListener {
    /**
     * Argument key for codeKey, the key under which the CodeManager stores and returns this
     * editor's current and saved text.
     */
    public final static String CODE_MANAGER_KEY = "code_manager_key";
    /**
     * Key under which create stores the code id in the fragment arguments.
     */
    public final static String CODE_ID_KEY = "code_id";

    public final static String MULTILINE_COMMENT_REGEX = "/\\*.*?\\*/";
    public final static String COMMENT_REGEX = "//.*$"; // single line comment
    public final static String PYTHON_COMMENT_REGEX = "(?<!['\"])#.*$"; // '#' comment not directly preceded by a quote


    protected AdvancedEditText mEditor;
    private TextView customToast;

    private ListView autoCompleteList;
    private AccessoryView accessoryView;
    private ViewGroup textContainer;

    private SyntaxHighlighter highlighter;
    private ImageView userAvatar;

    /**
     * Last root-view height seen by onGlobalLayout; the keyboard check runs again only when the
     * height differs from it.
     */
    private int lastViewHeight;
    /**
     * Set on the first text change after it was cleared; nothing in this class clears it.
     */
    protected boolean mDirty;
    protected boolean isAutoComplete;
    /**
     * True while an accessory-row key is being inserted. setAutoComplete then keeps the key's own
     * text in front of the closing text, and checkAutoComplete does nothing. afterTextChanged
     * resets it.
     */
    private boolean fromCustomKeyboard;

    /**
     * The single character checkAutoComplete read at the edit start; afterTextChanged passes it to
     * setAutoComplete and then clears it.
     */
    private String autoCompletedText;
    private String editorNewText;
    private String editorOldText;

    /**
     * Start offset of the latest edit, used with beforeText to see whether the deleted character
     * was a space.
     */
    private int beforeStart;
    /**
     * Offset where the user's last edit began. When the change is the fragment's own inserted
     * closing text, beforeTextChanged leaves it at the user's position.
     */
    private int selection;
    /**
     * Caret offset that applyStyling, setCode and resetCode restore after they replace the text;
     * the selection listener never stores 0 here.
     */
    private int cursorPosition;
    private float mEditorDefaultTextSize;

    /**
     * Whole text as it was just before the latest change.
     */
    private CharSequence beforeText;
    private String lastCode = "";
    /**
     * Start offset of currentWord, so a chosen suggestion can replace exactly the typed prefix.
     */
    private int currentWordStart;
    private String currentWord;
    /**
     * Horizontal position the suggestion list was last placed at.
     */
    float cursorFinalCoordinate;
    private ArrayList<String> finalAutoCompleteList;
    /**
     * Word-like tokens taken from the code by getWordArrayFromEditText; createAutoCompleteList
     * offers them as suggestions for languages other than html and css.
     */
    private String[] textArray;

    /**
     * Caret position in the editor's layout, in pixels and without scroll; the y value is the top
     * of the caret's line of text.
     */
    private float cursorCoordinateX;
    private float cursorCoordinateY;
    private float autoCompleteListTextSize;

    /**
     * True while bracket-match spans are applied; the next check removes them first.
     */
    private boolean isColored;
    /**
     * Set just before the fragment inserts closing text itself, so the next beforeTextChanged
     * knows the change is not user typing.
     */
    private boolean isWrited;
    /**
     * Set when '>' is typed in html; afterTextChanged then takes the tag from the last '<' before
     * the edit, and setAutoComplete skips its own lookup.
     */
    private boolean tagEnded;
    /**
     * Makes the next afterTextChanged skip checkAutoComplete, so inserted closing text does not
     * trigger another insertion.
     */
    private boolean blockAutocomplete;

    private String tag;
    private String language;
    private AutoCompleteListAdapter autoCompleteListAdapter;
    private long viewCreatedMillis;

    private boolean isKeyboardVisible;
    /**
     * True while applyStyling replaces the text, so onTextChanged does not move the caret by
     * selectionDept during that replacement.
     */
    private boolean isHighligiting;
    private boolean needToShowAutoCompleteList = true;

    /**
     * True when the latest change deleted text; afterTextChanged then skips CSS colon completion
     * and clears the flag.
     */
    boolean fromDelete = false;
    boolean needToTakeCoordinate = true;

    protected LinearLayout runButton;

    /**
     * Set while onTextChanged deletes extra indentation, so the nested callback from that deletion
     * does not delete again.
     */
    boolean skipDelete;
    private int codeId;
    private String codeKey;

    private ImageButton voteUpButton;

    private ImageButton voteDownButton;

    private TextView userName;

    private CodeOutputView codeOutputView;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Offsets of matched bracket pairs, two entries per pair, with -1 where no partner was found.
     */
    private ArrayList<Integer> highlightParens;
    /**
     * Every span added for bracket matching, so resetHighlighting can remove them again.
     */
    private ArrayList<ForegroundColorSpan> bracketSpans;

    /**
     * Caret offset of the previous bracket check; the check runs again only when the caret moves.
     */
    private int lastSelection;
    @ColorInt
    private int highlightColor;

    /**
     * Same index pairs an opener with its closer. '<' and '>' sit at index 0 and stay only for
     * html.
     */
    private List<Character> openTags;
    private List<Character> closeTags;

    private SettingsManager settingsManager;
    /**
     * Current zoom factor applied to mEditorDefaultTextSize; pinching multiplies it and it is
     * saved as the text size percent.
     */
    private float scaleFactor = 1.0f;
    /**
     * Zoom used when nothing is saved or the size is reset, taken from a percentage resource.
     */
    private float defaultScale = 1.0f;
    private TextView codeName;
    private View codeBar;


    private TextView codeLanguage;

    private SwitchCompat publicSwitch;
    private TextView voteNumber;
    /**
     * Increases on each run; a compile response is applied only if its captured number still
     * equals it.
     */
    private int compileIndex;
    private boolean isFocusQueued;
    /**
     * How many characters the caret moves back after the fragment inserts closing text; the next
     * onTextChanged uses it and sets it to 0.
     */
    private int selectionDept;

    private RunListener runClick;


    /**
     * The lists are copied into LinkedLists because Arrays.asList is fixed-size and onCreate
     * removes the angle brackets from them.
     */
    public CodeEditorFragment() {
        this.openTags = new LinkedList<>(Arrays.asList('<', '{', '[', '('));
        this.closeTags = new LinkedList<>(Arrays.asList('>', '}', ']', ')'));
        this.bracketSpans = new ArrayList<>();
    }

    /**
     * Refreshes the code bar when the page becomes visible while resumed and loaded with user
     * code. It also re-reads the saved text size, so the editor follows the current setting, and
     * hides the zoom toast.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed() && getCodeManager().isUserCode() && getCodeManager().isLoaded()) {
            updateCodeBar();
        }

        if (mEditor != null && settingsManager != null) {
            setTextSizeFromSettings();
        }

        if (customToast != null) customToast.setVisibility(View.GONE);
    }

    /**
     * Reads the language and code key, sets the zoom default and gesture detector, and narrows the
     * bracket pairs to the language. It must run before onCreateView, which passes language to the
     * views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // The CodeManager's language is the default. An argument with the same key replaces it.
        language = getCodeManager().getLanguage();

        if (args != null) {
            // Arguments override the code manager's language when they give one. Both values
            // fall back to "".
            codeKey = args.getString(CODE_MANAGER_KEY);
            language = args.getString(CodeManager.ARG_CODE_LANGUAGE, language);
        }
        if (codeKey == null) codeKey = "";
        if (language == null) language = "";

        // The resource is a percentage.
        defaultScale = 1f * getResources().getInteger(R.integer.code_editor_text_scale_percent) / 100;
        // The options menu (theme, reset, text size, comment line) exists only in editor mode 0,
        // the same mode in which the run button compiles inside this fragment.
        if (getApp().getSettings().getCodeEditorMode(getCodeManager().getLanguage()) == 0)
            setHasOptionsMenu(true);
        scaleGestureDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new PinchToZoomGestureListener());

        setName(R.string.page_title_playground);

        settingsManager = getApp().getSettings();
        highlightParens = new ArrayList<>();

        // Outside html, '<' and '>' are treated as operators, so removing index 0 from both lists
        // drops them from bracket matching while the other pairs keep equal indexes.
        if (!language.equals("html")) {
            openTags.remove(0);
            closeTags.remove(0);
        }
        tag = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the editor, accessory row, suggestion list, output view and code bar, then
        // attaches every listener. The text container is returned as the fragment's view.
        View rootView = inflater.inflate(R.layout.fragment_code_editor, container, false);

        textContainer = (ViewGroup) rootView.findViewById(R.id.editor_container);
        // The highlighter is built off the main thread; until it exists applyStyling does nothing,
        // and the task styles the text once when it finishes.
        createSyntaxHighLighterAsync();

        autoCompleteList = (ListView) rootView.findViewById(R.id.auto_complete_list_view);
        runButton = (LinearLayout) rootView.findViewById(R.id.run_code);
        codeOutputView = (CodeOutputView) rootView.findViewById(R.id.code_output);

        customToast = (TextView) rootView.findViewById(R.id.custom_toast);

        // Unscaled editor text size in pixels; every zoom value multiplies this base.
        mEditorDefaultTextSize = getResources().getDimensionPixelSize(R.dimen.playground_editor_text_size);
        mEditor = (AdvancedEditText) rootView.findViewById(R.id.code_editor);
        mEditor.setLanguage(language);
        mEditor.addTextChangedListener(this);

        accessoryView = (AccessoryView) rootView.findViewById(R.id.accessoryView);
        autoCompleteListTextSize = getResources().getDimension(R.dimen.playground_editor_text_size);

        accessoryView.setInterface(this);
        accessoryView.setUseDynamicStrings(getApp().isOneApp());
        accessoryView.setLanguage(language);

        // Hides suggestions and restyles first. Modes 1 and 2 hand the run to the RunListener,
        // which must have been set with setRunListener. Mode 0 compiles here, and any other mode
        // does nothing.
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCompleteList.setVisibility(View.GONE);
                applyStyling();
                switch (getApp().getSettings().getCodeEditorMode(getCodeManager().getLanguage())) {
                    case 1:
                    case 2:
                        runClick.runClick();
                        break;
                    case 0:
                        compileCode();
                        break;
                }
            }
        });

        codeBar = rootView.findViewById(R.id.code_bar);
        codeName = (TextView) rootView.findViewById(R.id.code_name);
        userName = (TextView) rootView.findViewById(R.id.code_user);
        userAvatar = (ImageView) rootView.findViewById(R.id.code_avatar);
        voteUpButton = (ImageButton) rootView.findViewById(R.id.vote_up);
        voteDownButton = (ImageButton) rootView.findViewById(R.id.vote_down);
        voteNumber = (TextView) rootView.findViewById(R.id.vote_number);
        publicSwitch = (SwitchCompat) rootView.findViewById(R.id.public_switch);
        codeLanguage = (TextView) rootView.findViewById(R.id.code_language_icon);
        // Layout passes of the code bar drive keyboard detection in onGlobalLayout; onDestroyView
        // removes this listener.
        codeBar.getViewTreeObserver().addOnGlobalLayoutListener(this);

        setTextSizeFromSettings();
        // Only a collapsed selection counts. Offset 0 is not stored as cursorPosition, and
        // brackets are checked again only when the caret actually moved.
        mEditor.setOnSelectionChangedListener(new AdvancedEditText.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                if (selStart == selEnd) {
                    if (selStart != 0)
                        cursorPosition = selStart;
                    if (selStart != lastSelection) {
                        lastSelection = selStart;
                        checkBracketHighlighter(selStart);
                    }
                }
            }
        });

        // Focus turns the run button back on, since compileCode disables it until its response
        // arrives, and hides any open output.
        mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    runButton.setClickable(true);

                if (hasFocus && codeOutputView.isShown())
                    codeOutputView.hide(false);

            }
        });

        // A tap moves the caret, so the coordinates and current word are taken again and the old
        // suggestion list is hidden.
        mEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needToTakeCoordinate = false;
                if (codeOutputView.isShown())
                    codeOutputView.hide(false);
                getCursorPositionAndCoordinate();
                getCurrentWord();
                currentWord.replaceAll("\n", "");
                autoCompleteList.setVisibility(View.GONE);
            }
        });

        // The list is placed by caret coordinates minus the scroll at the time it is shown, so any
        // scroll would leave it in the wrong place and it is hidden instead.
        mEditor.setOnScrollChangedListener(new AdvancedEditText.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int scrollX, int scrollY,
                                        int oldScrollX, int oldScrollY) {
                autoCompleteList.setVisibility(View.GONE);
            }
        });

        // Every touch feeds the pinch detector. When the finger lifts, hiding the zoom toast is
        // posted so it runs after the current event.
        mEditor.setOnTouchSecondaryListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleGestureDetector.onTouchEvent(event);

                final int action = MotionEventCompat.getActionMasked(event);
                if (action == MotionEvent.ACTION_UP) {
                    customToast.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (customToast.getVisibility() == View.VISIBLE) {
                                hideToastWithAnimation();
                            }
                        }
                    }, 0);
                }
                return true;
            }
        });

        mEditor.setOnApplyStilingListener(this);
        // The code bar stays hidden until code is loaded; onCodeLoaded and onCodeSaved show it.
        toggleCodeBar(false);

        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(ProfileLauncher.forUser(getCodeManager().getUserId()));
            }
        });

        // Only a value that differs from the CodeManager state sends a request, so setting the
        // switch to the stored value does nothing. On failure the state and the switch are put
        // back to the old value; that setChecked call comes back here with a value equal to the
        // state, so no second request is sent.
        publicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (isChecked != getCodeManager().isPublic()) {
                    // ignore changes made right after the view is created
                    if (System.currentTimeMillis() < viewCreatedMillis + 300)
                        return;

                    getApp().getWebService()
                            .request(ServiceResult.class, "Playground/ToggleCodePublic",
                                    ParamMap.create()
                                            .add("id", getCodeManager().getLoadedCodeId())
                                            .add("isPublic", isChecked),
                                    new Response.Listener<ServiceResult>() {
                                        @Override
                                        public void onResponse(ServiceResult response) {
                                            int message;
                                            if (!response.isSuccessful()) {
                                                getCodeManager().setPublic(!isChecked);
                                                if (!isAlive())
                                                    return;

                                                publicSwitch.setChecked(!isChecked);
                                                message = R.string.playground_saved_failed;
                                            } else {
                                                getCodeManager().setPublic(isChecked);
                                                message = isChecked ? R.string.playground_code_public_snack : R.string.playground_code_private_snack;
                                            }

                                            Snackbar.make(getSnackBarView(), message, Snackbar.LENGTH_SHORT).show();

                                        }
                                    });
                }
            }
        });

        // Requires a signed-in user. The new vote and total are shown before the request returns.
        View.OnClickListener voteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkAuthentication(R.string.forum_not_signed_in_to_vote))
                    return;

                final int currentVote = getCodeManager().getVote();
                final int currentVotes = getCodeManager().getVotes();

                boolean isUp = (v == voteUpButton);
                // Tapping the arrow of the current vote clears it, otherwise the vote becomes +1
                // or -1. Example: current vote -1, tap up gives vote 1, and the total moves by 1 -
                // (-1) = +2.
                final int vote = (isUp && currentVote == 1 || !isUp && currentVote == -1) ? 0 : (isUp ? 1 : -1);

                // The total moves by the difference between votes. The change is shown
                // immediately and rolled back below from the captured values if the request fails.
                getCodeManager().setVotes(currentVotes + vote - currentVote);
                getCodeManager().setVote(vote);
                updateCodeBarVotes();

                getApp().getWebService()
                        .request(ServiceResult.class, "Playground/VoteCode",
                                ParamMap.create()
                                        .add("id", getCodeManager().getLoadedCodeId())
                                        .add("vote", vote),
                                new Response.Listener<ServiceResult>() {
                                    @Override
                                    public void onResponse(ServiceResult response) {
                                        if (!response.isSuccessful()) {
                                            getCodeManager().setVote(currentVote);
                                            getCodeManager().setVotes(currentVotes);
                                            updateCodeBarVotes();

                                            if (isAlive())
                                                Snackbar.make(getSnackBarView(), R.string.playground_saved_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });

            }
        };

        voteUpButton.setOnClickListener(voteListener);
        voteDownButton.setOnClickListener(voteListener);

        // Start of the window in which the public switch ignores changes.
        viewCreatedMillis = System.currentTimeMillis();
        return textContainer;
    }

    /**
     * removeOnGlobalLayoutListener exists from API 16; older releases only have the older method
     * name.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            codeBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            codeBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Puts the stored current code for codeKey into the editor and fills the bar, shows the bar
     * only while the keyboard is hidden, and sets the accessory language if none was set.
     */
    @Override
    protected void onCodeLoaded() {
        super.onCodeLoaded();
        setCode(getCodeManager().getCurrentCode(codeKey));
        updateCodeBar();
        toggleCodeBar(!isKeyboardVisible);

        checkFocus();

        if (accessoryView.getLanguage() == null || accessoryView.getLanguage().equals(""))
            accessoryView.setLanguage(getCodeManager().getLanguage());
    }

    /**
     * Applies the saved theme, then checks focus 100 ms later, after the view is laid out.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTheme(getApp().getSettings().getCodeEditorTheme());
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkFocus();
            }
        }, 100);
    }

    /**
     * Only queues the request; the next checkFocus uses it.
     */
    public void focusOnCode() {
        isFocusQueued = true;
    }

    /**
     * Shows the keyboard only for the default code, and only when the fragment has no parent
     * fragment or a focus request is queued. The queue is cleared whenever the editor exists, so
     * one request is used up by one check.
     */
    private void checkFocus() {
        if (mEditor != null) {
            if (getCodeManager().isDefaultCode()) {
                if (getParentFragment() == null || isFocusQueued) { // not inside parent fragment or editor queued for focus
                    getApp().showSoftKeyboard(mEditor);
                }
            }
            isFocusQueued = false;
        }
    }

    /**
     * Theme 2 selects the dark resources and a yellow bracket highlight; any other value selects
     * the light ones. The theme is saved, and the text is restyled if the highlighter is ready.
     */
    @Override
    public void setTheme(int theme) {
        super.setTheme(theme);
        if (mEditor != null) {
            mEditor.setTheme(theme);
            textContainer.setBackgroundResource(theme == 2 ? R.color.playground_color_dark : R.color.playground_color_white);
            codeOutputView.setTheme(theme);
        }

        if (theme == 2) {
            customToast.setBackgroundResource(R.drawable.playground_custom_toast_borders_dark);
            customToast.setTextColor(getResources().getColor(R.color.app_background_color));
            highlightColor = Color.YELLOW;
        } else {
            customToast.setBackgroundResource(R.drawable.playground_custom_toast_borders_light);
            customToast.setTextColor(getResources().getColor(R.color.black_54));
            highlightColor = ContextCompat.getColor(getContext(), R.color.codeHighlight);
        }
        if (highlighter != null) {
            highlighter.setTheme(theme);
            applyStyling();
        }

        getApp().getSettings().setCodeEditorTheme(theme);
    }

    public String getEditorCurrentLanguage() {
        return language;
    }

    /**
     * The editor calls this when it needs the colours rebuilt.
     */
    @Override
    public void onApply() {
        applyStyling();
    }

    /**
     * Input resizing is requested while resumed and released in onPause, so the two calls come in
     * pairs.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApp().getActivity().requestInputResize();
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
    }


    /**
     * Records the old text and the edit start for onTextChanged. When isWrited is set, this change
     * is the fragment's own insertion: the flag is used up, blockAutocomplete stops the next
     * check, and selection keeps the user's position.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!isAlive())
            return;

        beforeText = s.toString();
        beforeStart = start;

        if (isWrited) {
            isWrited = false;
            blockAutocomplete = true;
        } else {
            selection = start;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!isAlive())
            return;

        // After inserted closing text the caret moves back by selectionDept. Example: typing '('
        // inserts ')' with selectionDept 1, so the caret ends between the two. This step is
        // skipped during applyStyling, which sets the caret itself.
        if (!isHighligiting) {
            cursorPosition = Math.max(0, mEditor.getSelectionStart() - selectionDept);
            selectionDept = 0;
            mEditor.setSelection(cursorPosition);
        }

        // Every change, restyling included, is stored at once as the current code under codeKey.
        lastCode = s.toString();
        getCodeManager().setCurrentCode(codeKey, lastCode);

        // A count of 0 means text was only removed. With a word longer than one character, the
        // word and coordinates are taken again and the list may show; otherwise the list is kept
        // from showing.
        if (count == 0 && currentWord != null) {
            fromDelete = true;
            if (currentWord.length() > 1) {
                getCurrentWord();
                getCursorCoordinates();
                needToShowAutoCompleteList = true;
            } else {
                needToShowAutoCompleteList = false;
            }
        }

        // deleting a space inside a line of only spaces removes a whole indentation step
        if (count == 0 && !skipDelete && beforeStart >= 0 && beforeStart < beforeText.length() && beforeText.charAt(beforeStart) == ' ') {
            String beforeString = beforeText.toString();
            // lastIndexOf gives -1 when there is no earlier newline, so adding 1 gives the line
            // start 0.
            int lineStart = beforeString.substring(0, start).lastIndexOf('\n') + 1;

            int lineEnd = beforeString.indexOf('\n', start);
            if (lineEnd == -1)
                lineEnd = beforeString.length();

            String line = beforeString.substring(lineStart, lineEnd);

            int tabSize = 4;
            // A line counts only if it has at least 4 characters before the deletion and all of
            // them are spaces.
            boolean shouldDelete = line.length() >= tabSize;
            if (shouldDelete) {
                for (char c : line.toCharArray()) {
                    if (c != ' ') {
                        shouldDelete = false;
                        break;
                    }
                }
            }

            if (shouldDelete) {
                // Counted on the line as it was before the keystroke, the line always ends up on a
                // multiple of 4.
                int deleteCount = line.length() % tabSize - 1;
                if (deleteCount == -1)
                    deleteCount = tabSize - 1;

                if (deleteCount > 0) {
                    skipDelete = true;
                    // The start of the extra deletion is clamped to 0 so it cannot go below the
                    // start of the text.
                    mEditor.getText().delete(deleteCount < start ? start - deleteCount : 0, start);
                    skipDelete = false;
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isAlive())
            return;

        if (customToast.getVisibility() == View.VISIBLE) {
            hideToastWithAnimation();
        }

        // Uses the caret after the change; the list decision below depends on this word.
        getCurrentWord();


        // Coordinates are taken when the word reaches two characters, so the list is placed near
        // the start of the word and does not follow each later letter.
        if (currentWord.length() == 2) {
            getCurrentWord();
            getCursorCoordinates();

        }

        if (currentWord.equals("")) {
            needToShowAutoCompleteList = true;
            autoCompleteList.setVisibility(View.GONE);
        } else if (!currentWord.equals("") && currentWord.length() > 1 && !mEditor.isLineCommented()) {
            createAutoCompleteList();
        } else {
            autoCompleteList.setVisibility(View.GONE);

        }

        String text = s.toString();

        // blockAutocomplete is used up here, whether or not the check ran.
        isAutoComplete = !blockAutocomplete && checkAutoComplete(text);
        blockAutocomplete = false;

        // After '>' in html, the tag is the text from the last '<' before the edit start, trimmed.
        if (tagEnded) {
            String beforeCursor = text.substring(0, selection);
            if (beforeCursor.contains("<")) {
                tag = beforeCursor.substring(beforeCursor.lastIndexOf("<")).trim();
            }
        }

        // Inserts the closing text at the caret. isWrited makes the resulting callbacks treat this
        // as the fragment's own change, and selectionDept set in setAutoComplete moves the caret
        // back inside.
        if (isAutoComplete) {
            isAutoComplete = false;
            isWrited = true;
            if (mEditor.getSelectionStart() >= 0) {
                mEditor.getText().insert(mEditor.getSelectionStart(), setAutoComplete(autoCompletedText));
            }
            autoCompletedText = "";
        }

        fromCustomKeyboard = false;
        if (!mDirty)
            mDirty = true;

        // CSS colon completion runs only for typed text, not right after a deletion.
        if (language.equals("css") && !fromDelete) {
            getCurrentWordForCSS();
        }
        fromDelete = false;
    }

    /**
     * Colours the bracket next to the caret and its partner. Comment text is first replaced by the
     * same number of spaces, so offsets stay the same but brackets inside comments are ignored.
     * The character after the caret is checked as an opener and the character before as a closer,
     * so the caret in ")|(" yields two pairs.
     */
    private void checkBracketHighlighter(int cursorPosition) {
        Editable text = mEditor.getText();

        if (StringUtils.isNullOrWhitespace(text.toString()))
            return;

        StringBuffer buffer = new StringBuffer(text);

        for (Pattern pattern : getCodeManager().getCommentPatterns()) {
            Matcher matcher = pattern.matcher(buffer);
            while (matcher.find()) {
                buffer.replace(matcher.start(), matcher.end(), StringUtils.makeSpaces(matcher.group().length()));
            }
        }

        // Spans from the previous check are removed before new ones are added, so at most one set
        // is shown.
        if (isColored) {
            resetHighlighting(text);
            isColored = false;
        }

        char postSymbol = cursorPosition >= buffer.length() ? ' ' : buffer.charAt(cursorPosition);
        char preSymbol = cursorPosition <= 0 ? ' ' : buffer.charAt(cursorPosition - 1);
        highlightParens.clear();

        if (openTags.contains(postSymbol)) {
            if (closeTags.contains(preSymbol)) {
                int index = closeTags.indexOf(preSymbol);
                highlightParens.add(findOpenParen(buffer, cursorPosition - 1, index));
                highlightParens.add(cursorPosition - 1);
            }
            int index = openTags.indexOf(postSymbol);
            highlightParens.add(cursorPosition);
            highlightParens.add(findClosingParen(buffer, cursorPosition, index));
        } else if (closeTags.contains(preSymbol)) {
            int index = closeTags.indexOf(preSymbol);
            highlightParens.add(findOpenParen(buffer, cursorPosition - 1, index));
            highlightParens.add(cursorPosition - 1);
        }
        if (highlightParens != null && !highlightParens.isEmpty() && !isColored) {
            Editable editable = mEditor.getText();

            ArrayList<Point> points = new ArrayList<>();
            for (int i = 0; i < highlightParens.size(); i++) {
                points.add(new Point(highlightParens.get(i), highlightParens.get(i) + 1));
            }

            // An entry of -1 gets no span. Each pair sits at indexes 2k and 2k+1, so the partner
            // of an even index is the next entry and the partner of an odd one is the previous.
            // Example: an unmatched ')' at 5 gives [-1, 5]; index 0 is skipped and index 1 is
            // drawn red.
            for (int i = 0; i < points.size(); i++) {
                if (points.get(i).x == -1)
                    continue;

                boolean isRed;

                if (i % 2 == 0) {
                    isRed = points.get(i).x == -1 || points.get(i + 1).x == -1;
                } else {
                    isRed = points.get(i - 1).x == -1 || points.get(i).x == -1;
                }
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(isRed ? Color.RED : highlightColor);
                editable.setSpan(foregroundColorSpan, points.get(i).x, points.get(i).y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bracketSpans.add(foregroundColorSpan);
            }
            isColored = true;
        }
    }

    /**
     * Scans forward from the opener, adding one for each same opener and subtracting one for each
     * closer, and stops when the count reaches 0. Example: "(a(b))" from 0 counts 2 at offset 2, 1
     * at 4 and 0 at 5, so 5 is returned. It returns -1 if the text ends first.
     */
    public int findClosingParen(StringBuffer buffer, int openPos, int tagIndex) {
        int closePos = openPos;
        int counter = 1;
        char[] text = buffer.toString().toCharArray();
        while (counter > 0 && closePos + 1 < text.length) {
            char c = text[++closePos];
            if (c == openTags.get(tagIndex)) {
                counter++;
            } else if (c == closeTags.get(tagIndex)) {
                counter--;
            }
        }
        if (text[closePos] != closeTags.get(tagIndex) || counter != 0) closePos = -1;
        return closePos;
    }

    /**
     * Mirror of findClosingParen scanning backward from the closer; it stops at offset 0 and
     * returns -1 unless that position holds a balancing opener.
     */
    public int findOpenParen(StringBuffer buffer, int closePos, int tagIndex) {
        int openPos = closePos;
        int counter = 1;
        char[] text = buffer.toString().toCharArray();
        while (counter > 0 && openPos != 0) {
            char c = text[--openPos];
            if (c == closeTags.get(tagIndex)) {
                counter++;
            } else if (c == openTags.get(tagIndex)) {
                counter--;
            }
        }
        if (text[openPos] != openTags.get(tagIndex) || counter != 0) openPos = -1;
        return openPos;
    }


    /**
     * Reads the one character at the edit start, but only for keyboard typing where the caret has
     * moved past that start. A typed space or newline hides the list, gathers words from the code
     * again and restyles. Brackets, quotes and newline ask for closing text, and in html '>' also
     * does and sets tagEnded.
     */
    private boolean checkAutoComplete(String text) {
        if (!fromCustomKeyboard && text.length() != selection && mEditor.getSelectionEnd() != selection) {
            autoCompletedText = text.charAt(selection) + "";
            if (autoCompletedText.charAt(0) == '\n' || autoCompletedText.charAt(0) == ' ') {
                autoCompleteList.setVisibility(View.GONE);
                getWordArrayFromEditText(mEditor.getText().toString());
                getCursorPositionAndCoordinate();
                applyStyling();
            }
            if (autoCompletedText.equals("{") || autoCompletedText.equals("(") || autoCompletedText.equals("[") || autoCompletedText.equals("\n") || autoCompletedText.equals("\"") || autoCompletedText.equals("'")) {
                return true;
            } else if (language.equals("html") && autoCompletedText.equals(">")) {
                tagEnded = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Accessory keys insert their own text plus any closing text at the caret, and open the
     * keyboard if it is hidden.
     */
    @Override
    public void onButtonAccessoryViewClicked(String text) {
        fromCustomKeyboard = true;
        if (!isKeyboardVisible)
            getApp().showSoftKeyboard(mEditor);
        mEditor.getText().insert(mEditor.getSelectionStart(), setAutoComplete(text));
        getCursorPositionAndCoordinate();
    }

    /**
     * Returns the text to insert after a typed character, and sets selectionDept to how far the
     * caret must move back. Only from the accessory row does the result start with the key text
     * itself. "Tab" always becomes four spaces.
     */
    private String setAutoComplete(String text) {
        String completedText = "";
        if (fromCustomKeyboard) {
            completedText += text;
        }
        selectionDept = 0;
        switch (text) {
            case "Tab":
                completedText = "    ";
                break;
            case "\"":
                completedText += "\"";
                selectionDept = 1;
                break;
            case "'":
                completedText += "'";
                selectionDept = 1;
                break;
            case "(":
                completedText += ")";
                selectionDept = 1;
                break;
            case "[":
                completedText += "]";
                selectionDept = 1;
                break;
            case "{":
                completedText += "}";
                selectionDept = 1;
                break;
            case "\n":
                // A newline typed between '{' and '}' opens an indented block. Example with
                // indentation 4: 8 spaces, a newline and 4 spaces are inserted, and selectionDept
                // 5 moves the caret back over the 4 spaces and the newline. Any other newline only
                // repeats the current indentation.
                int indentation = mEditor.getLineIndentation();
                if (mEditor.getSelectionStart() - 2 >= 0 && mEditor.getText().charAt(mEditor.getSelectionStart() - 2) == '{' &&
                        mEditor.getSelectionStart() < mEditor.length() && mEditor.getText().charAt(mEditor.getSelectionStart()) == '}') {
                    // selectionDept then moves the caret back from the end to the end of the
                    // deeper inner line.
                    completedText += StringUtils.makeSpaces(indentation + 4) + '\n' + StringUtils.makeSpaces(indentation);
                    selectionDept = indentation + 1;
                } else {
                    completedText = StringUtils.makeSpaces(indentation);
                }
                break;
            // For '>' typed directly, the tag is the text from the last '<' before the caret, or
            // all text before it. A closing tag is added only when the pattern finds no full tag
            // in it, and tagEnded is then cleared.
            case ">":
                if (!tagEnded) {
                    String beforeCursor = mEditor.getText().toString().substring(0, cursorPosition);
                    int lastIndex = beforeCursor.lastIndexOf("<");
                    if (lastIndex < 0) lastIndex = 0;
                    tag = beforeCursor.substring(lastIndex).trim();
                }

                final String CLOSED_TAGS = "<([a-zA-Z][(a-zA-Z0-9-:)]*[^>]*>)";
                Pattern pattern = Pattern.compile(CLOSED_TAGS);
                Matcher matcher = pattern.matcher(tag);
                if (!matcher.find()) {
                    completedText += getHtmlAutoCompleteText(null);
                    tagEnded = false;
                }
                break;


        }
        return completedText;
    }

    /**
     * Outside html the result is always "". With null, the stored tag plus '>' is checked: a
     * single tag from the resource list gives "", any other gives only its closing tag, e.g.
     * "<div" gives "</div>" with selectionDept 6. A non-null suggestion must match the full-tag
     * pattern, else it is returned unchanged; if it matches, a non-single tag gets its closing tag
     * appended, e.g. "<p>" gives "<p></p>" with selectionDept 4.
     */
    private String getHtmlAutoCompleteText(String htmlTag) {
        if (!language.equals("html")) {
            htmlTag = "";
        } else {
            String tagName = null;
            if (htmlTag == null) {
                tagName = tag + ">";
            } else {
                final String CLOSED_TAGS = "<([a-zA-Z][(a-zA-Z0-9-:)]*[^>]*>)";
                Pattern pattern = Pattern.compile(CLOSED_TAGS);
                Matcher matcher = pattern.matcher(htmlTag);
                if (matcher.matches())
                    tagName = htmlTag;
                else
                    return htmlTag;
            }
            List<String> singleTags = Arrays.asList(getContext().getResources().getStringArray(R.array.single_tags));

            final String TAGS = "<([a-zA-Z][a-zA-Z0-9-:]*)";
            Pattern pattern = Pattern.compile(TAGS);
            Matcher matcher = pattern.matcher(tagName);
            if (matcher.find()) {
                String tag = matcher.group(1);
                if (singleTags.contains(tag)) {
                    if (htmlTag == null)
                        htmlTag = "";
                    else
                        htmlTag = tagName;
                } else {
                    String closingTag = "</" + tag + ">";
                    selectionDept = closingTag.length();
                    if (htmlTag == null)
                        htmlTag = closingTag;
                    else
                        htmlTag = tagName + closingTag;
                }
            } else {
                htmlTag = "";
            }
        }
        return htmlTag;
    }

    /**
     * Collects words that start with currentWord, ignoring case, from a string-array resource and,
     * for languages other than html and css, from words in the code. It then sizes and places the
     * list under the caret and attaches the click handler that replaces the typed word.
     */
    public void createAutoCompleteList() {

        ArrayList<String> autoCompleteListFromList = new ArrayList<>();
        boolean show = false;

        int autocompleteRes = R.array.autocomplete_words;
        // When isOneApp is true the array is found by name, "autocomplete_words_" plus the
        // language; getIdentifier returns 0 when no such array exists, which gives an empty word
        // list below.
        if (getApp().isOneApp()) {
            try {
                autocompleteRes = getResources().getIdentifier("autocomplete_words_" + language, "array", getContext().getPackageName());
            } catch (Exception ex) {

            }
        } else {
            switch (language) {
                case "js":
                    autocompleteRes = R.array.autocomplete_words_for_js;
                    break;
                case "css":
                    autocompleteRes = R.array.autocomplete_words_for_css;
                    break;
            }
        }
        String[] autoCompleteWordFullList;
        if (autocompleteRes == 0) {
            autoCompleteWordFullList = new String[0];
        } else {
            autoCompleteWordFullList = getContext().getResources().getStringArray(autocompleteRes);
        }
        updateAutoCompleteListWidth();

        for (String word : autoCompleteWordFullList) {
            if (word.toLowerCase().startsWith(currentWord.toLowerCase())) {
                show = true;
                autoCompleteListFromList.add(word);
            }
        }


        ArrayList<String> autoCompleteListFromInput = new ArrayList<>();
        if (!language.equals("html") && !language.equals("css")) {
            if (textArray != null ) {
                for (String aTextArray : textArray) {
                    if (aTextArray.toLowerCase().startsWith(currentWord.toLowerCase()) &&
                            currentWord.length() > 1) {
                        // Only words from the code longer than two characters are offered.
                        if (aTextArray != null && aTextArray.length() > 2) {
                            autoCompleteListFromInput.add(aTextArray);
                        }
                        show = true;
                    }
                }
            }
        }

        if (!show) {
            autoCompleteList.setVisibility(View.GONE);
        } else {
            autoCompleteListTextSize = getResources().getDimension(R.dimen.playground_editor_text_size);
            autoCompleteListTextSize = mEditorDefaultTextSize * settingsManager.getPlaygroundEditTextSizePercent();
            // Merging through a HashSet drops duplicates between the two sources; the resulting
            // order is that of the set.
            copyAndCleanAutocompleteLists(autoCompleteListFromList, autoCompleteListFromInput);
            // Adjust auto complete list height to show at most 5 items
            int listItemCount = Math.min(5, finalAutoCompleteList.size());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) autoCompleteList.getLayoutParams();
            lp.height = (int) (listItemCount * getResources().getDimension(R.dimen.autocomplete_list_view_item_size));
            autoCompleteList.setLayoutParams(lp);
            autoCompleteListAdapter = new AutoCompleteListAdapter(getContext(), finalAutoCompleteList, currentWord.toLowerCase(), mEditorDefaultTextSize);

            // Offsets come from the zoomed text size, and below 0.7 zoom the vertical offset is
            // 1.5 times larger.
            int moveCursorX = (int) autoCompleteListTextSize;
            int moveCursorY;
            if (settingsManager.getPlaygroundEditTextSizePercent() < 0.7)
                moveCursorY = (int) (1.5 * autoCompleteListTextSize);
            else
                moveCursorY = (int) autoCompleteListTextSize;
            autoCompleteList.setAdapter(autoCompleteListAdapter);
            autoCompleteList.requestLayout();


            // The list starts one text size to the right of the caret. If its right edge would
            // pass the editor's width, it is right-aligned to the editor and shifted by the
            // horizontal scroll.
            cursorFinalCoordinate = cursorCoordinateX + moveCursorX;
            autoCompleteList.setX(cursorFinalCoordinate);
            if (autoCompleteList.getX() + autoCompleteList.getWidth() >= mEditor.getWidth()) {
                cursorFinalCoordinate = mEditor.getWidth() - autoCompleteList.getWidth();
                autoCompleteList.setX(cursorFinalCoordinate - mEditor.getScrollX());
            }

            autoCompleteList.requestLayout();
            autoCompleteList.setY((cursorCoordinateY + 1.5f * moveCursorY) - mEditor.getScrollY());
            // The list shows only while the keyboard is up and the last deletion did not ask to
            // keep it hidden.
            if (needToShowAutoCompleteList && isKeyboardVisible)
                autoCompleteList.setVisibility(View.VISIBLE);
            else
                autoCompleteList.setVisibility(View.GONE);
            autoCompleteList.requestLayout();
            // The chosen word replaces the typed prefix at currentWordStart. Outside html a space
            // follows it. A CSS word ending in ':' becomes "name:;" with the caret between ':' and
            // ';', e.g. "color:" gives "color:;". In html the word goes through
            // getHtmlAutoCompleteText, so a full opening tag receives its closing tag.
            autoCompleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    getCursorPositionAndCoordinate();
                    String word;

                    if (!language.equals("html")) {
                        word = autoCompleteListAdapter.getItem(position) + " ";
                    } else {
                        word = (String) autoCompleteListAdapter.getItem(position);
                    }
                    // The added space makes the second-to-last character the suggestion's own last
                    // character.
                    if (language.equals("css") && word.charAt(word.length() - 2) == ':') {
                        String word1 = (String) autoCompleteListAdapter.getItem(position);
                        mEditor.getText().delete(currentWordStart, currentWordStart + currentWord.length());
                        String newWord = word1.substring(0, word1.length() - 1);
                        newWord += ":;";
                        mEditor.getText().insert(mEditor.getSelectionStart(), newWord);
                        int pos = mEditor.getSelectionStart();
                        applyStyling();
                        mEditor.setSelection(pos - 1);
                    } else {
                        mEditor.getText().delete(currentWordStart, currentWordStart + currentWord.length());
                        if (language.equals("html")) {
                            word = getHtmlAutoCompleteText(word);
                        }
                        mEditor.getText().insert(mEditor.getSelectionStart(), word);
                        tagEnded = false;
                        applyStyling();
                    }

                    autoCompleteList.setVisibility(View.GONE);
                    getCurrentWord();
                }
            });

        }
    }

    /**
     * Takes the caret from the current selection before computing its coordinates.
     */
    public void getCursorPositionAndCoordinate() {
        cursorPosition = mEditor.getSelectionStart();
        getCursorCoordinates();
    }

    /**
     * Does nothing until the editor has a layout. The ascent is negative, so baseline plus ascent
     * is the top of the text on the caret's line.
     */
    public void getCursorCoordinates() {
        Layout layout = mEditor.getLayout();
        if (layout != null) {

            int line = layout.getLineForOffset(cursorPosition);
            int baseline = layout.getLineBaseline(line);
            int ascent = layout.getLineAscent(line);


            cursorCoordinateX = layout.getPrimaryHorizontal(cursorPosition);
            cursorCoordinateY = baseline + ascent;
        }

    }

    /**
     * Keeps the last match that contains the caret or touches it at either end, and sets "" and 0
     * when there is none. Example: in "foo bar" a caret at 3 gives "foo", and at 4 gives "bar".
     * The html pattern also takes a leading "<" or "</".
     */
    public void getCurrentWord() {
        Spannable textSpan = mEditor.getText();
        int selection = mEditor.getSelectionStart();
        Pattern pattern;
        if (!"html".equals(language))
            pattern = Pattern.compile("\\w+");
        else
            pattern = Pattern.compile("<\\w+|\\w+|</\\w+");

        Matcher matcher = pattern.matcher(textSpan);
        String word = "";
        int wordStart = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (start <= selection && selection <= end) {
                word = textSpan.subSequence(start, end).toString();
                wordStart = start;
            }
        }
        currentWord = word;
        currentWordStart = wordStart;
    }

    public void setRunListener(RunListener runAction) {
        this.runClick = runAction;
    }

    /**
     * Splits on whitespace, cuts each token at the first listed separator, then removes any
     * non-word characters left. Example: "foo.bar(x)" is cut at '.' to "foo". The array is both
     * stored in textArray and returned.
     */
    public String[] getWordArrayFromEditText(String s) {
        textArray = s.split("\\s+");
        String[] characters = {".", "<", ">", "!", "/", ";", "=", "\"", "{", "}", "[", "]", "(", ")", "&", "|", "#", "*", "+", "-", ":", "%", ",", "@", "?", "^", "' "};

        for (int t = 0; t < textArray.length; t++) {
            for (String character : characters) {
                if (textArray[t].contains(character)) {
                    String textArrayItem = textArray[t];
                    int newStringIndex = textArrayItem.indexOf(character);
                    String newString = textArray[t].substring(0, newStringIndex);

                    // Replacing the whole token with its prefix simply makes the token that
                    // prefix.
                    textArray[t] = textArrayItem.replace(textArrayItem, newString);

                }
            }
        }
        for (int i = 0; i < textArray.length; i++) {
            textArray[i] = textArray[i].replaceAll("[^\\w]", "");
        }
        return textArray;
    }


    public void copyAndCleanAutocompleteLists(ArrayList<String> autoCompleteListFromList, ArrayList<String> autoCompleteListFromInput) {
        HashSet<String> hs = new HashSet<>();
        hs.addAll(autoCompleteListFromInput);
        hs.addAll(autoCompleteListFromList);
        finalAutoCompleteList = new ArrayList<>(hs);
    }


    /**
     * Builds a copy of the plain text with one colour span per highlighter result, then replaces
     * the editor text with it. That drops every existing span, bracket highlights included, and
     * runs the TextWatcher callbacks. isHighligiting keeps onTextChanged from moving the caret,
     * and the saved caret is then put back, clamped to the new length.
     */
    private void applyStyling() {
        if (highlighter != null) {
            SpannableStringBuilder formattedText = new SpannableStringBuilder(mEditor.getText().toString());
            List<SpanStyle> styles = highlighter.parse(language, formattedText.toString());
            for (SpanStyle style : styles) {
                formattedText.setSpan(new ForegroundColorSpan(style.getColor()), style.getStart(), style.getEnd(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            isHighligiting = true;
            mEditor.setText(formattedText);
            autoCompleteList.setVisibility(View.GONE);
            if (cursorPosition > formattedText.length())
                cursorPosition = formattedText.length();

            mEditor.setSelection(cursorPosition);
            isHighligiting = false;

        }
    }

    /**
     * highlighter is assigned on the background thread, and the first styling runs on the main
     * thread once the task finishes.
     */
    public void createSyntaxHighLighterAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                highlighter = new SyntaxHighlighter();
                highlighter.setTheme(getApp().getSettings().getCodeEditorTheme());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                applyStyling();
            }
        }.execute();
    }


    public AccessoryView getEditorAccesoryView() {
        return accessoryView;
    }

    @Override
    protected void onRetryClick() {
        super.onRetryClick();
    }

    @Override
    public boolean isMenuEnabled() {
        // The menu is enabled only for the default code when no user is signed in.
        return getCodeManager().isDefaultCode() && !getApp().getUserManager().isAuthenticated();
    }

    /**
     * Stores the code id in the arguments; the CodeManager is not set here.
     */
    public static CodeEditorFragment create(int codeId) {
        CodeEditorFragment fragment = new CodeEditorFragment();
        fragment.setArguments(new BundleBuilder().putInt(CODE_ID_KEY, codeId).toBundle());
        return fragment;
    }

    public String getCode() {
        return lastCode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_theme).setChecked(getApp().getSettings().getCodeEditorTheme() == 2);
    }

    /**
     * Checked selects theme 2, unchecked theme 1.
     */
    public void onThemeItemChecked(boolean isChecked) {
        if (isChecked)
            setTheme(2);
        else
            setTheme(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A theme item's check state is flipped by hand before it is applied.
        if (item.getItemId() == R.id.action_theme) {
            item.setChecked(!item.isChecked());
            onThemeItemChecked(item.isChecked());
        } else if (item.getItemId() == R.id.action_reset) {
            resetCode();
        } else if (item.getItemId() == R.id.action_reset_size) {
            if (autoCompleteList != null)
                autoCompleteList.setVisibility(View.GONE);
            resetTextSize();
        } else if (item.getItemId() == R.id.action_comment_line) {
            mEditor.commentLine();
        }
        return super.onOptionsItemSelected(item);
    }

    public void commentLine() {
        mEditor.commentLine();
    }

    /**
     * Tabs become four spaces and the words are gathered for suggestions. After the text is set,
     * the caret moves to the start position chosen by calculateInitialCursorPosition and the text
     * is restyled. For null code only the text is set and the caret is left as is.
     */
    @Override
    public void setCode(String code) {
        autoCompleteList.setVisibility(View.GONE);


        if (code != null) {
            code = code.replace("\t", "    ");
            getWordArrayFromEditText(code);
        }

        if (mEditor != null) {
            mEditor.setText(code);
            if (code != null) {

                cursorPosition = calculateInitialCursorPosition(code);
                mEditor.setSelection(cursorPosition);
            }
            applyStyling();
        }
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_playground;
    }

    @Override
    public String getExternalName() {
        return super.getExternalName() + " (" + language + ")";
    }

    /**
     * Loads the saved version for codeKey in place of the current text, with the same tab
     * conversion and caret rule as setCode.
     */
    public void resetCode() {
        String resetText = getCodeManager().getSavedCode(codeKey).replace("\t", "    ");
        mEditor.setText(resetText);

        cursorPosition = calculateInitialCursorPosition(resetText);
        mEditor.setSelection(cursorPosition);
        applyStyling();
        autoCompleteList.setVisibility(View.GONE);
    }

    /**
     * CSS uses its own width dimension, so the list is resized each time it is built.
     */
    public void updateAutoCompleteListWidth() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) autoCompleteList.getLayoutParams();
        if (language.equals("css")) {
            params.width = (int) getResources().getDimension(R.dimen.playground_list_view_widht_for_css);
        } else {
            params.width = (int) getResources().getDimension(R.dimen.playground_list_view_widht);
        }
        autoCompleteList.setLayoutParams(params);
    }

    /**
     * ".+" matches whole lines, so the "word" is the caret's line. A line longer than two
     * characters that ends in ':' without a space before it becomes the same line ending in ":;",
     * with the caret between them, e.g. "  color:" becomes "  color:;". The new line ends in ';',
     * so the nested call from the insertion does not change it again.
     */
    public void getCurrentWordForCSS() {
        Spannable textSpan = mEditor.getText();
        int selection = mEditor.getSelectionStart();

        Pattern pattern = Pattern.compile(".+");

        Matcher matcher = pattern.matcher(textSpan);

        String word = "";
        int wordStart = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (start <= selection && selection <= end) {
                word = textSpan.subSequence(start, end).toString();
                wordStart = start;
            }
        }

        if (word.length() > 2 && word.charAt(word.length() - 1) == ':' && word.charAt(word.length() - 2) != ' ') {
            String newWord = word.substring(0, word.length() - 1);
            newWord += ":;";
            mEditor.getText().delete(wordStart, word.length() + wordStart);
            mEditor.getText().insert(mEditor.getSelectionStart(), newWord);
            mEditor.setSelection(mEditor.getSelectionStart() - 1);
            cursorPosition = mEditor.getSelectionStart();

            applyStyling();

        }
    }


    /**
     * Fades the zoom toast in over one second.
     */
    public void showCustomToastWithAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation.setDuration(1000L);
        customToast.setVisibility(View.VISIBLE);
        customToast.startAnimation(alphaAnimation);
    }

    public void hideToastWithAnimation() {
        AlphaAnimation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(1000L);
        customToast.startAnimation(hideAnimation);
        customToast.setVisibility(View.GONE);
    }

    /**
     * -1 means no size was saved yet; the default zoom is then used and saved. The zoom also
     * becomes the start factor for pinching.
     */
    public void setTextSizeFromSettings() {
        float settingsScale = settingsManager.getPlaygroundEditTextSizePercent();
        if (settingsScale == -1f) {
            settingsScale = defaultScale;
            settingsManager.setPlaygroundEditorTextSizePercent(defaultScale);
        }
        scaleFactor = settingsScale;
        mEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditorDefaultTextSize * settingsScale);
    }

    /**
     * Sets the zoom back to the default and saves it, reading the base size from the dimension
     * again.
     */
    public void resetTextSize() {

        scaleFactor = defaultScale;
        settingsManager.setPlaygroundEditorTextSizePercent(defaultScale);
        if (mEditor != null) {
            mEditorDefaultTextSize = getContext().getResources().getDimension(R.dimen.playground_editor_text_size);
            mEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditorDefaultTextSize * defaultScale);
        }
    }

    public void resetHighlighting(Editable editable) {
        for (ForegroundColorSpan span : bracketSpans) {
            editable.removeSpan(span);
        }
    }

    /**
     * If the code needs input, a multi-line dialog asks for it and submitting compiles with that
     * text. The keyboard is hidden when the dialog is destroyed. Otherwise the code compiles with
     * null input.
     */
    private void compileCode() {
        if (getCodeManager().isInputRequired()) {
            TextInputDialog dialog = TextInputDialog.build(getContext())
                    .setTitle(R.string.code_input_title)
                    .setMessage(R.string.code_input_hint)
                    .setMultiline(true)
                    .setPositiveButton(R.string.action_submit)
                    .create();
            dialog.setListener(new TextInputDialog.Listener() {
                @Override
                public void onSubmit(String value) {
                    compileCode(value);
                }

                @Override
                public void onDestroy() {
                    getApp().hideSoftKeyboard();
                }
            });
            dialog.show(getChildFragmentManager());
        } else {
            compileCode(null);
        }
    }

    /**
     * Clears the output, shows loading and disables the run button. Each run takes the next
     * compileIndex, and only the newest run's response is shown. Example: runs 1 and 2 start, and
     * response 1 arriving later is dropped. A failed result shows the no-internet text.
     */
    private void compileCode(String input) {
        codeOutputView.clearCode();
        codeOutputView.setLoading(true);
        runButton.setClickable(false);

        final int index = ++compileIndex;
        getCodeManager().compile(input, new Response.Listener<CompileResult>() {

            @Override
            public void onResponse(CompileResult response) {
                if (index == compileIndex && isAlive()) {
                    codeOutputView.setLoading(false);
                    if (response.isSuccessful()) {
                        String output = response.getOutput();
                        codeOutputView.setCode(StringUtils.isNullOrWhitespace(output) ?
                                getString(R.string.code_editor_no_output) : output);

                    } else {
                        codeOutputView.setCode(getString(R.string.code_editor_no_internet));
                    }
                    runButton.setClickable(true);
                }
            }
        });
        codeOutputView.action();
    }

    /**
     * The caret starts at the end of the longest line made only of whitespace, or at the end of
     * the code if there is none.
     */
    private int calculateInitialCursorPosition(String code) {
        // Example: "a\n    \n  " splits into "a", "    " and "  " starting at 0, 2 and 7. The
        // 4-space line gives offset 2 + 4 = 6, and the 2-space line is not longer, so 6 is
        // returned. Trailing empty lines are dropped by split.
        String[] lines = code.split("\n");
        int offset = code.length();
        int maxSpaces = 0;
        int index = 0;
        for (String line : lines) {
            if (StringUtils.isNullOrWhitespace(line) && line.length() > maxSpaces) {
                maxSpaces = line.length();
                offset = index + line.length();
            }
            index += line.length() + 1;
        }
        return offset;
    }

    /**
     * Reflows brace code by hand, tracking single and double quote state so braces and ';' inside
     * quotes are copied unchanged. '{' not after '(', '[' or '=' is followed by a newline and one
     * more level. ';' gets a newline at the current level. '}' not followed by ')', ']' or ';'
     * goes on a new line one level back, after a single space. The caret is not restored.
     */
    public void reformatCode() {
        int identNumber = 1;
        boolean oneMarkStartPoint = false;
        boolean twoMarkStartPoint = false;
        editorNewText = "";
        editorOldText = mEditor.getText().toString();
        // Runs of two or more whitespace characters, newlines included, become one space. A single
        // newline is kept here but is dropped by the loop below.
        editorOldText = editorOldText.replaceAll("\\s{2,}", " ");
        for (int i = 0; i < editorOldText.length(); i++) {
            if (editorOldText.charAt(i) == '{') {
                if (i - 1 >= 0) {
                    if (editorOldText.charAt(i - 1) == '('
                            || editorOldText.charAt(i - 1) == '['
                            || editorOldText.charAt(i - 1) == '=' || oneMarkStartPoint || twoMarkStartPoint) {
                        editorNewText += editorOldText.charAt(i);
                    } else {
                        editorNewText += editorOldText.charAt(i);
                        editorNewText += "\n" + calculatingSpaceForNewLine(identNumber);
                        identNumber++;
                    }
                } else {
                    editorNewText += editorOldText.charAt(i);
                    editorNewText += "\n" + calculatingSpaceForNewLine(identNumber);
                    identNumber++;
                }
            } else if (editorOldText.charAt(i) == '}') {
                if (i + 1 < editorOldText.length()) {
                    if (editorOldText.charAt(i + 1) == ')'
                            || editorOldText.charAt(i + 1) == ']'
                            || editorOldText.charAt(i + 1) == ';' || oneMarkStartPoint || twoMarkStartPoint) {
                        editorNewText += editorOldText.charAt(i);
                    } else {
                        identNumber--;
                        editorNewText += "\n" + calculatingSpaceForNewLine(identNumber - 1) + addOneTab();
                        editorNewText += editorOldText.charAt(i);
                    }
                } else {
                    identNumber--;
                    editorNewText += "\n" + calculatingSpaceForNewLine(identNumber - 1) + addOneTab();
                    editorNewText += editorOldText.charAt(i);
                }
            } else if (editorOldText.charAt(i) == ';' && !oneMarkStartPoint && !twoMarkStartPoint) {
                editorNewText += editorOldText.charAt(i);
                editorNewText += "\n" + calculatingSpaceForNewLine(identNumber - 1);
            } else if (editorOldText.charAt(i) != '\n') {
                // Each quote character flips its flag. Braces and ';' are handled as plain text
                // while a flag is set (';' comes here then).
                if (editorOldText.charAt(i) == '\'') {
                    if (!oneMarkStartPoint) {
                        oneMarkStartPoint = true;
                    } else {
                        oneMarkStartPoint = false;
                    }
                    editorNewText += editorOldText.charAt(i);
                } else if (editorOldText.charAt(i) == '"') {
                    if (!twoMarkStartPoint) {
                        twoMarkStartPoint = true;
                    } else {
                        twoMarkStartPoint = false;
                    }
                    editorNewText += editorOldText.charAt(i);
                } else {
                    editorNewText += editorOldText.charAt(i);
                }
            }
        }
        mEditor.setText(editorNewText);
        applyStyling();
    }

    /**
     * Returns 4 spaces per level. Zero or less gives "".
     */
    public String calculatingSpaceForNewLine(int identNumber) {
        String spaces = "";
        if (identNumber > 0) {
            // CharBuffer.allocate fills the buffer with '\0', and each one becomes a space, so
            // level 2 gives 8 spaces.
            spaces = CharBuffer.allocate(identNumber * 4).toString().replace('\0', ' ');
        }
        return spaces;
    }

    public String addOneTab() {
        // Returns a single space, built the same way.
        return CharBuffer.allocate(1).toString().replace('\0', ' ');
    }

    /**
     * True only when start is non-zero and point is past it.
     */
    public boolean inInTheQuotes(int start, int point) {
        boolean inQuotes = false;
        if (start != 0) {
            if (point > start)
                inQuotes = true;
        }

        return inQuotes;
    }

    @Override
    public void onGlobalLayout() {
        View view = getView();
        if (view != null) {
            int height = view.getHeight();
            // Only a change in height is checked. Example: a root of 2000 px and a view of 1200 px
            // give 0.6, so the keyboard counts as visible.
            if (lastViewHeight != height) {
                lastViewHeight = height;
                float visibleRatio = (float) lastViewHeight / getView().getRootView().getHeight();
                // The keyboard counts as visible when this view is under 75% of the root height.
                // The code bar is hidden while it is up.
                isKeyboardVisible = visibleRatio < 0.75f;
                toggleCodeBar(!isKeyboardVisible);
            }
        }
    }

    /**
     * Shows a placeholder avatar until the image manager returns a bitmap, and keeps the
     * placeholder when it returns null. The public switch shows only to the code's owner, and the
     * language label only when isOneApp is true.
     */
    private void updateCodeBar() {
        CodeManager m = getCodeManager();

        codeName.setText(m.getName());
        userName.setText(m.getUserName());
        userAvatar.setImageResource(R.drawable.no_avatar);

        updateCodeBarVotes();

        publicSwitch.setVisibility(m.getUserId() == getApp().getUserManager().getId() ? View.VISIBLE : View.GONE);
        publicSwitch.setChecked(m.isPublic());

        codeLanguage.setVisibility(getApp().isOneApp() ? View.VISIBLE : View.GONE);
        codeLanguage.setText(m.getLanguage());

        if (m.hasAvatar()) {
            getApp().getImageManager().getAvatar(m.getUserId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null)
                        userAvatar.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Positive totals get a '+': 3 shows "+3", while 0 and -2 show as is. The button of the
     * current vote is marked selected.
     */
    private void updateCodeBarVotes() {
        CodeManager m = getCodeManager();

        String text = Integer.toString(m.getVotes());
        if (m.getVotes() > 0)
            text = "+" + text;

        voteNumber.setText(text);
        voteUpButton.setSelected(m.getVote() > 0);
        voteDownButton.setSelected(m.getVote() < 0);
    }

    private void toggleCodeBar(boolean show) {
        // The bar shows only when asked to and only for loaded user code.
        codeBar.setVisibility(show && getCodeManager().isUserCode() && getCodeManager().isLoaded() ? View.VISIBLE : View.GONE);
    }

    /**
     * After a save, a signed-in user is recorded as the code's owner, so the bar shows their name,
     * avatar and the public switch. The bar appears only while the keyboard is hidden.
     */
    @Override
    protected void onCodeSaved() {
        super.onCodeSaved();

        UserManager m = getApp().getUserManager();
        if (m.isAuthenticated()) {
            getCodeManager().setUserId(m.getId());
            getCodeManager().setUserName(m.getName());
            getCodeManager().setHasAvatar(m.hasAvatar());
        }
        updateCodeBar();

        if (!isKeyboardVisible)
            toggleCodeBar(true);
    }

    public class PinchToZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor builds up across scale events. Example: 1.0 times 1.6 is clamped to 1.5,
            // and the toast shows "150%".
            scaleFactor *= detector.getScaleFactor();
            // The scale is kept within 0.5 to 1.5. The toast shows the floored percentage. Every
            // scale step is saved.
            scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 1.5f));

            customToast.setText((int) Math.floor(scaleFactor * 100) + "%");
            mEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditorDefaultTextSize * scaleFactor);
            autoCompleteList.setVisibility(View.GONE);
            // The toast fades in only when it is hidden and the new factor differs from the saved
            // one.
            if (customToast.getVisibility() != View.VISIBLE && settingsManager.getPlaygroundEditTextSizePercent() != scaleFactor) {
                showCustomToastWithAnimation();
            }
            settingsManager.setPlaygroundEditorTextSizePercent(scaleFactor);
            return true;
        }
    }

    /**
     * Receives run-button clicks in editor modes 1 and 2.
     */
    public interface RunListener {
        void runClick();
    }

    /**
     * Draws an inflated placeholder view in place of a span of text and takes no width.
     */
    public static class FoldedSpan extends ReplacementSpan {

        private Rect textBounds;
        private View view;

        public FoldedSpan() {
            textBounds = new Rect();
            view = LayoutInflater.from(App.getInstance()).inflate(R.layout.view_playground_folded_code, null, false);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Log.i("FoldedSpan", "getSize: " + text.subSequence(start, end) + " " + start + " -> " + end);

            // For characters other than the span's first, line metrics are set to zero, so lines
            // made only of them take no height.
            if (fm != null && start != getSpanStart(text)) {
                paint.getTextBounds(text.toString(), start, end, textBounds);
                fm.ascent = 0;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }

            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Log.i("FoldedSpan", "draw: " + text.subSequence(start, end) + " " + start + " -> " + end);
            // Only the span's first character draws. The view is centred in the line using its
            // current bounds, and its name text takes the paint's size. It is then measured
            // without limits and laid out at that size before drawing.
            if (start == getSpanStart(text)) {
                canvas.save();
                int padding = (bottom - top - view.getBottom()) / 2;
                canvas.translate(x, (bottom - view.getBottom() - padding));
                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
                prepView();
                view.draw(canvas);
                canvas.restore();
            }
        }

        private int getSpanStart(CharSequence text) {
            return (text instanceof Spannable) ? ((Spannable) text).getSpanStart(this) : -1;
        }

        private void prepView() {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }
}
