/*
 * Builds one search-result row for a verse, all of it once in the constructor. The heading joins
 * the sura name, a localized verse label and the verse number. The verse text has every match of
 * the search regex coloured red. Later changes to the Aya or the pattern are not reflected.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Aya;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AyaSearchItem extends LinearLayout {
    TextView ayaInfo;
    TextView ayaText;
    Aya aya;
    String searchRegex;

    public AyaSearchItem(Context context, Aya aya, String searchRegex) {
        super(context);
        this.aya = aya;
        this.searchRegex = searchRegex;
        init();
    }

    private void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.aya_search_item, this);
        ayaInfo = (TextView) findViewById(R.id.aya_info);
        ayaInfo.setText(aya.getSora().getName() + " - "
                + getResources().getString(R.string.aya) + " "
                + aya.getAyaNum());
        ayaText = (TextView) findViewById(R.id.aya_text);
        Spannable spannable = new SpannableString(
                aya.getAyaText());
        // searchRegex must be a valid java.util.regex pattern; otherwise Pattern.compile throws
        // before any text is set.
        Pattern pattern = Pattern.compile(searchRegex);

        Matcher matcher = pattern.matcher(aya.getAyaText()
        );
        // Each match gets its own span, so for text "abcab" and regex "ab" the spans cover [0,2)
        // and [3,5). A span that fails is printed and the loop moves on to the next match.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            try {
                spannable.setSpan(new ForegroundColorSpan(
                                ContextCompat.getColor(getContext(), R.color.red)),
                        start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        ayaText.setText(spannable);
    }
}
