/*
 * Works out the search URL template and engine name from stored settings, and shows the dialogs
 * that change them. currentTemplate first uses a stored template setting that contains "%s".
 * Otherwise it follows the engine id and falls back to the google built-in when a custom or
 * unknown choice cannot be used. showPicker and showCustomInput call each other: choosing custom
 * opens the input dialog, its back button reopens the picker, and invalid input reopens the input,
 * all passing along the same completion runnable. Save, skip and picker cancel mark the picker as
 * shown; cancelling the input dialog ends the flow without that mark.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Search-engine picker helpers: the current search template and engine
 * name, and the dialogs for choosing an engine or a custom template.
 * Pure look-up logic lives in {@link SearchEngine}; this is the Android
 * surface over it.
 */
public final class SearchEnginePicker {

    private SearchEnginePicker() {}

    /** The search template to use right now. */
    public static String currentTemplate(Context context) {
        // An explicit "search_engine_template" setting overrides the engine id, but only when it
        // contains the %s placeholder.
        String template = Stores.getStringSetting(context, "search_engine_template", "");
        if (template != null && template.contains("%s")) {
            return template;
        }
        String id = Stores.getSearchEngineId(context);
        if ("custom".equals(id)) {
            String custom = Stores.getCustomSearchUrl(context);
            // The stored custom template is used after normalising only if it validates; otherwise
            // the google built-in is used.
            if (SearchEngine.isValidTemplate(custom)) {
                return SearchEngine.normaliseTemplate(custom);
            }
            return SearchEngine.findBuiltIn("google").template;
        }
        // Unknown or missing ids fall back to the google built-in.
        SearchEngine.Engine engine = SearchEngine.findBuiltIn(id);
        return engine != null ? engine.template
                : SearchEngine.findBuiltIn("google").template;
    }

    /** Display name of the current engine. */
    public static String currentName(Context context) {
        // Depends only on the engine id, not on the template setting that currentTemplate checks
        // first.
        String id = Stores.getSearchEngineId(context);
        if ("custom".equals(id)) {
            return "Custom";
        }
        SearchEngine.Engine engine = SearchEngine.findBuiltIn(id);
        return engine != null ? engine.name
                : SearchEngine.findBuiltIn("google").name;
    }

    /**
     * Show the engine picker. {@code onDone} runs at most once, after the
     * user saves a choice, skips, or cancels.
     *
     * @param cancelable whether back/outside-tap may dismiss the dialogs.
     */
    public static void showPicker(final Activity activity, final Runnable onDone,
                                  final boolean cancelable) {
        // Labels follow BUILT_IN order with custom added last, so an index below builtIn.size() is
        // a built-in engine and the last index is custom.
        final List<SearchEngine.Engine> builtIn = SearchEngine.BUILT_IN;
        List<String> labels = new ArrayList<String>();
        for (SearchEngine.Engine engine : builtIn) labels.add(engine.name);
        labels.add(activity.getString(R.string.search_engine_custom));

        // Pre-select the current choice.
        String current = Stores.getSearchEngineId(activity);
        // Stays on the first engine when the stored id matches none.
        int checked = 0;
        for (int i = 0; i < builtIn.size(); i++) {
            if (builtIn.get(i).id.equals(current)) checked = i;
        }
        if ("custom".equals(current)) checked = labels.size() - 1;

        // One-element arrays let the lambdas update these values, since captured locals must be
        // effectively final.
        final int[] selected = {checked};
        final boolean[] done = {false};
        // done makes save, skip and cancel run onDone at most once per showPicker call;
        // showCustomInput gets this same finish runnable.
        final Runnable finish = () -> {
            if (!done[0]) {
                done[0] = true;
                if (onDone != null) onDone.run();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.search_engine_title)
                .setView(SettingsRows.dialogNote(activity, activity.getString(R.string.search_engine_message)))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        (dialog, which) -> selected[0] = which)
                .setPositiveButton(R.string.search_engine_save, (dialog, which) -> {
                    // The last radio button tapped, or the preselected index if none was tapped.
                    int index = selected[0];
                    // An index out of range means custom; the custom id is stored only after
                    // showCustomInput accepts a template.
                    if (index >= 0 && index < builtIn.size()) {
                        Stores.setSearchEngineId(activity, builtIn.get(index).id);
                        Stores.setSearchPickerShown(activity, true);
                        finish.run();
                    } else {
                        // Custom: ask for the template.
                        showCustomInput(activity, finish, cancelable);
                    }
                })
                .setNegativeButton(R.string.search_engine_skip, (dialog, which) -> {
                    // Skip still marks the picker as shown.
                    Stores.setSearchPickerShown(activity, true);
                    finish.run();
                })
                .setOnCancelListener(dialog -> {
                    Stores.setSearchPickerShown(activity, true);
                    finish.run();
                });

        AlertDialog dialog = builder.create();
        // Decides whether back and outside taps can dismiss; a cancel runs the cancel listener
        // above.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    private static void showCustomInput(final Activity activity, final Runnable onDone,
                                        final boolean cancelable) {
        final EditText input = new EditText(activity);
        // URI input type for typing a URL template.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(R.string.search_engine_custom_hint);
        String existing = Stores.getCustomSearchUrl(activity);
        // Prefills the stored custom template so editing does not start from blank.
        if (existing != null && !existing.isEmpty()) input.setText(existing);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.search_engine_custom_title)
                .setMessage(R.string.search_engine_custom_message)
                .setView(input)
                .setPositiveButton(R.string.search_engine_save, (d, which) -> {
                    // Normalised before validation; null text is treated as empty.
                    String candidate = SearchEngine.normaliseTemplate(
                            input.getText() == null ? "" : input.getText().toString());
                    if (!SearchEngine.isValidTemplate(candidate)) {
                        Toast.makeText(activity,
                                R.string.search_engine_custom_invalid,
                                Toast.LENGTH_LONG).show();
                        // The pressed button closes this dialog, so a fresh one opens after the
                        // toast with the same onDone.
                        showCustomInput(activity, onDone, cancelable);
                        return;
                    }
                    // The template is stored before the id, so the custom id is never saved
                    // without a valid template.
                    Stores.setCustomSearchUrl(activity, candidate);
                    Stores.setSearchEngineId(activity, "custom");
                    Stores.setSearchPickerShown(activity, true);
                    onDone.run();
                })
                .setNegativeButton(R.string.search_engine_back, (d, which) ->
                        showPicker(activity, onDone, cancelable))
                .setOnCancelListener(d -> onDone.run())
                .create();
        // Same dismiss rules as the picker; a cancel here runs onDone directly.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }
}
