/*
 * Builds and configures code-editor sessions: static factories pack a code id, public id, sample
 * id, language or raw code text into a fragment's argument bundle, and the constructor reads that
 * same bundle back to decide how the base manager loads its code. The fragment type depends on the
 * editor mode for the language: mode 0 gets a single editor, any other mode gets a pager. When no
 * id is given, default sources come from resources, chosen by whether the app runs in one-app mode
 * and whether the language uses the web mode. getInputPattern supplies an optional per-language
 * regex for detecting program input.
 */
package com.zenradex.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.playground.CodeEditorFragment;
import com.zenradex.app.fragments.playground.PlaygroundPagerFragment;
import com.zenradex.core.CodeManagerBase;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;

import java.util.regex.Pattern;

public class CodeManager extends CodeManagerBase {

    /**
     * Bundle keys shared by the factories, which write them, and initialize, which reads them;
     * renaming one side alone breaks loading.
     */
    public static final String ARG_CODE_ID = "code_id";
    public static final String ARG_CODE_PUBLIC_ID = "public_id";
    public static final String ARG_CODE_TEXT = "code_text";
    public static final String ARG_CODE_LANGUAGE = "code_language";
    public static final String ARG_CODE_SAMPLE_ID = "sample_id";

    /**
     * The base class gets the web service first, so the initialize overloads it provides can be
     * used; a null bundle leads to a new document with default code in the resource language.
     */
    public CodeManager(Bundle args) {
        super(App.getInstance().getWebService());
        initialize(args);
    }

    private void initialize(Bundle args) {
        App app = App.getInstance();

        // -1 stands for "not given"; the factories store 0 for the same meaning, and both fail the
        // > 0 checks below.
        int codeId = -1;
        int sampleId = -1;
        String publicId = null;
        String code = null;
        String language = null;

        if (args != null) {
            codeId = args.getInt(ARG_CODE_ID, -1);
            sampleId = args.getInt(ARG_CODE_SAMPLE_ID, -1);
            publicId = args.getString(ARG_CODE_PUBLIC_ID);
            language = args.getString(ARG_CODE_LANGUAGE);
            code = args.getString(ARG_CODE_TEXT);
        }

        // Also covers bundles from createFragment, which always stores a language, so the switch
        // below never sees null.
        if (language == null)
            language = app.getString(R.string.code_editor_language);

        // Precedence is public id, then numeric code id, then sample id; only when none is present
        // is a new document built from defaults.
        if (publicId != null) {
            initialize(language, publicId);
        } else if (codeId > 0) {
            initialize(language, codeId);
        } else if (sampleId > 0) {
            initializeSample(language, sampleId);
        } else {
            String htmlCode = null;
            String cssCode = null;
            String jsCode = null;

            // Editor mode 2 is the web mode with separate HTML, CSS and JS sources
            if (app.isOneApp()) {
                if (app.getSettings().getCodeEditorMode(language) == 2) {
                    htmlCode = app.getStringById("code_editor_default_code_html", "");
                    cssCode = app.getStringById("code_editor_default_code_css", "");
                    jsCode = app.getStringById("code_editor_default_code_js", "");
                } else {
                    // Outside web mode, one-app builds keep one source per language under a key
                    // suffixed with the language, and CSS and JS stay null.
                    htmlCode = app.getStringById("code_editor_default_code_" + language, "");
                }
            } else {
                htmlCode = app.getString(R.string.code_editor_default_code);
                if (app.getSettings().getCodeEditorMode(language) == 2) {
                    cssCode = app.getString(R.string.code_editor_css_code);
                    jsCode = app.getString(R.string.code_editor_js_code);
                }
            }

            // Passed-in text replaces only the matching source; for example
            // createFragmentWithCode("p{}", "css") sets cssCode to "p{}" and keeps the default
            // HTML, while any language other than css or js replaces htmlCode.
            if (code != null) {
                switch (language) {
                    case "css":
                        cssCode = code;
                        break;
                    case "js":
                        jsCode = code;
                        break;
                    default:
                        htmlCode = code;
                }
            }
            initialize(language, htmlCode, cssCode, jsCode);
        }
    }

    @Override
    public Pattern getInputPattern() {
        Pattern pattern = null;

        App app = App.getInstance();
        String inputRegexStr;

        if (app.isOneApp())
            inputRegexStr = app.getStringById("code_editor_input_regex_" + getLanguage(), null);
        else
            inputRegexStr = app.getString(R.string.code_editor_input_regex);

        if (!StringUtils.isNullOrWhitespace(inputRegexStr)) {
            pattern = Pattern.compile(inputRegexStr, Pattern.MULTILINE | Pattern.DOTALL);
        }

        return pattern;
    }

    public static Fragment createSampleFragment(int sampleId, String language) {
        return createFragment(0, null, sampleId, language);
    }

    public static Fragment createSampleFragment(int sampleId) {
        return createFragment(0, null, sampleId, null);
    }

    public static Fragment createFragment() {
        return createFragment(0);
    }

    public static Fragment createFragment(int codeId) {
        return createFragment(codeId, null, 0, null);
    }

    public static Fragment createFragment(int codeId, String language) {
        return createFragment(codeId, null, 0, language);
    }

    public static Fragment createFragment(String publicId) {
        return createFragment(publicId, null);
    }

    public static Fragment createFragmentForLanguage(String language) {
        return createFragment(0, null, 0, language);
    }

    public static Fragment createFragment(String publicId, String language) {
        return createFragment(0, publicId, 0, language);
    }

    /**
     * Common path for every public factory except createFragmentWithCode; ids of 0 and a null
     * public id mean "absent", which the constructor's checks treat as not set.
     */
    private static Fragment createFragment(int codeId, String publicId, int sampleId, String language) {
        App app = App.getInstance();
        if (language == null) {
            language = app.getString(R.string.code_editor_language);
            if (app.isOneApp()) {
                if (publicId != null) {
                    // Language is only inferred when the caller gave none and the app is in
                    // one-app mode: a public id starting with uppercase W opens as "web", one
                    // starting with lowercase w as "php", anything else keeps the resource
                    // default.
                    if (publicId.startsWith("W")) {
                        language = "web";
                    }
                    else if (publicId.startsWith("w")) {
                        language = "php";
                    }
                }
            }
        }

        Fragment fragment;
        // The language resolved above picks the fragment class, so a caller-supplied language also
        // decides between the single editor and the pager.
        if (app.getSettings().getCodeEditorMode(language) == 0)
            fragment = new CodeEditorFragment();
        else
            fragment = new PlaygroundPagerFragment();

        fragment.setArguments(
                new BundleBuilder()
                        .putInt(ARG_CODE_ID, codeId)
                        .putInt(ARG_CODE_SAMPLE_ID, sampleId)
                        .putString(ARG_CODE_PUBLIC_ID, publicId)
                        .putString(ARG_CODE_LANGUAGE, language)
                        .toBundle());
        return fragment;
    }

    public static String generateDefaultCodeName(Context context) {
        return context.getString(R.string.playground_default_code_name);
    }

    /**
     * Builds the rename prompt prefilled with the current description; showing it and reading the
     * result are left to the caller.
     */
    public static TextInputDialog createRenameDialog(Context context, String currentDescription) {
        return TextInputDialog.build(context)
                .setTitle(R.string.playground_rename_title)
                .setHint(R.string.playground_rename_hint)
                .setValue(currentDescription)
                .setNegativeButton(R.string.action_cancel)
                .setPositiveButton(R.string.action_rename)
                .create();
    }

    public static Fragment createFragmentWithCode(String code, String language) {
        return createCode(code, language);
    }

    /**
     * Stores only the text and language, with no ids, so the constructor takes the default branch
     * and overlays this text onto the default sources.
     */
    private static Fragment createCode(String code, String language) {
        App app = App.getInstance();

        Fragment fragment;
        if (app.getSettings().getCodeEditorMode(language) == 0) {
            fragment = new CodeEditorFragment();
        } else
            fragment = new PlaygroundPagerFragment();

        fragment.setArguments(
                new BundleBuilder()
                        .putString(ARG_CODE_TEXT, code)
                        .putString(ARG_CODE_LANGUAGE, language)
                        .toBundle());
        return fragment;
    }
}
