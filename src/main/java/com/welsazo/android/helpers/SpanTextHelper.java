/*
 * Builds SpannableStrings and installs them with setText. It covers user links, colour and style
 * runs, mention and tag links, bold highlights, and live colouring in an EditText. Links are
 * TouchableSpan subclasses that start UserProfile, keyed by name or by id under package-prefixed
 * extras, or StreamDetailGrid with the stream under "currStream". The mention and tag paths share
 * linkAll, which links every whole-word occurrence.
 */
package com.welsazo.android.helpers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.widget.EditText;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.common.util.TouchableSpan;
import com.welsazo.android.streamzoo.StreamDetailGrid;
import com.welsazo.android.streamzoo.UserProfile;
import com.welsazo.android.streamzoo.model.StreamDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text with spans: a user name that opens the user's profile, and messages drawn in their colour
 * and style.
 */
public final class SpanTextHelper {

    private SpanTextHelper() {
    }

    /**
     * Shows text; the first occurrence of user in it becomes a link to that user's profile.
     */
    public static void applyText(TextView view, String text, final String user) {
        if (view == null) {
            return;
        }
        // A null text or a blank user skips the search; when there is no match, the plain text is
        // shown.
        int start = text == null || StringUtil.isBlank(user) ? -1 : text.indexOf(user);
        if (start < 0) {
            view.setText(text);
            return;
        }
        SpannableString styled = new SpannableString(text);
        // The click handler captures the user name and starts UserProfile from the clicked
        // widget's context.
        styled.setSpan(new TouchableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(widget.getContext(), UserProfile.class);
                intent.putExtra(widget.getContext().getPackageName() + "username", user);
                widget.getContext().startActivity(intent);
            }
        }, start, start + user.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(styled);
    }

    /**
     * Shows text in the given colour ("#RRGGBB") and style ("bold", "italic", "bolditalic"); a
     * blank or unknown value leaves that part plain.
     */
    public static void applyStyledText(TextView view, String text, String color, String style) {
        if (view == null) {
            return;
        }
        SpannableString styled = new SpannableString(text == null ? "" : text);
        int end = styled.length();
        if (StringUtil.isNotBlank(color)) {
            try {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse,
                // which leaves the text uncoloured.
                styled.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException e) {
                // unknown colour: plain text
            }
        }
        // The style must match exactly, including case; for example "Bold" maps to NORMAL and adds
        // no span.
        int typeface = "bold".equals(style) ? Typeface.BOLD : "italic".equals(style) ? Typeface.ITALIC
                : "bolditalic".equals(style) ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
        if (typeface != Typeface.NORMAL) {
            styled.setSpan(new StyleSpan(typeface), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(styled);
    }

    /** Like applyText, with the user name drawn in the given text appearance style. */
    public static void applyText(TextView view, String text, int styleId, String user) {
        applyText(view, text, user);
        // Repeats applyText's search to find the same range. The appearance span is added only
        // when the view's current text is Spannable; otherwise the name keeps only its link.
        int start = text == null || StringUtil.isBlank(user) ? -1 : text.indexOf(user);
        if (view != null && start >= 0 && view.getText() instanceof Spannable) {
            ((Spannable) view.getText()).setSpan(new TextAppearanceSpan(view.getContext(), styleId), start,
                    start + user.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shows text whose "@name" mentions open those users' profiles and whose "#tag" streams open
     * the stream; either list may be null.
     */
    public static void applyLinkedText(TextView view, String text, List<UserDesc> mentions, List<StreamDesc> tags) {
        if (view == null) {
            return;
        }
        SpannableString styled = new SpannableString(text == null ? "" : text);
        if (mentions != null) {
            for (final UserDesc user : mentions) {
                // Each mention links every "@username" occurrence, and its span opens the profile
                // by user id rather than by name.
                linkAll(styled, "@" + user.getUsername(), new TouchableSpanFactory() {
                    public TouchableSpan create() {
                        return new TouchableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(widget.getContext(), UserProfile.class);
                                intent.putExtra(widget.getContext().getPackageName() + "userId", user.getUserId());
                                widget.getContext().startActivity(intent);
                            }
                        };
                    }
                });
            }
        }
        if (tags != null) {
            for (final StreamDesc tag : tags) {
                // Each tag links every "#tagname" occurrence. A word named in both lists gets both
                // spans.
                linkAll(styled, "#" + tag.getTagName(), new TouchableSpanFactory() {
                    public TouchableSpan create() {
                        return new TouchableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(widget.getContext(), StreamDetailGrid.class);
                                intent.putExtra("currStream", tag);
                                widget.getContext().startActivity(intent);
                            }
                        };
                    }
                });
            }
        }
        view.setText(styled);
    }

    /**
     * Supplies a fresh span for each match, because setting the same span object on a second range
     * moves it there.
     */
    private interface TouchableSpanFactory {
        TouchableSpan create();
    }

    private static void linkAll(SpannableString text, String word, TouchableSpanFactory factory) {
        String s = text.toString();
        // Pattern.quote makes the word literal. The lookahead rejects a match followed by a word
        // character, so "@ann" is not linked inside "@anna".
        Matcher m = Pattern.compile(Pattern.quote(word) + "(?!\\w)").matcher(s);
        // A word of one character, only the prefix, is never linked.
        while (word.length() > 1 && m.find()) {
            text.setSpan(factory.create(), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Draws the first occurrence of part in the view's current text in bold. */
    public static void highlight(TextView view, String part) {
        CharSequence text = view != null ? view.getText() : null;
        // Does nothing when part is not found. Spans already on the view's text are copied into
        // the new SpannableString before the bold is added.
        int start = text == null || StringUtil.isBlank(part) ? -1 : text.toString().indexOf(part);
        if (start >= 0) {
            SpannableString styled = new SpannableString(text);
            styled.setSpan(new StyleSpan(Typeface.BOLD), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(styled);
        }
    }

    /** Colours "@name" mentions and "#tag" streams in an input as the user types them. */
    public static void setupMentions(final EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Every foreground colour span is removed first, including colours not set here.
                // This way deleted or edited mentions lose their colour, and spans do not pile up
                // across edits.
                for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
                    s.removeSpan(span);
                }
                // The \w+ needs at least one word character, so a lone "@" or "#" stays
                // uncoloured; for example "hi @bob!" colours only "@bob".
                Matcher m = Pattern.compile("[@#]\\w+").matcher(s);
                while (m.find()) {
                    s.setSpan(new ForegroundColorSpan(Color.BLUE), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        });
    }
}
