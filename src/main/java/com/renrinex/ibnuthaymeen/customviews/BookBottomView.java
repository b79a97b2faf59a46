/*
 * Bottom bar of the book reader, holding a settings button and a page SeekBar with a text label.
 * The settings click is forwarded to a BookBottomViewListener when one is set. Seek events go
 * straight to whatever SeekBar listener the caller installs, and this view keeps no page state of
 * its own.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.BookBottomViewListener;

public class BookBottomView extends LinearLayout{
    ImageButton btn_book_setting ;
    SeekBar seekBooks;
    BookBottomViewListener bookBottomViewListener;

    public BookBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_bottom_view, this);
        initialize();

    }

    private void initialize() {
        btn_book_setting = (ImageButton) findViewById(R.id.btn_book_setting);
        btn_book_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bookBottomViewListener != null){
                    bookBottomViewListener.settingBtnClicked();
                }
            }
        });
        seekBooks = (SeekBar) findViewById(R.id.book_sk_progress);

    }

    /**
     * Set the max before the progress, because ProgressBar clamps the value to the current max:
     * progress 150 with an old max of 100 stays 100. A change made here also reaches the seek
     * listener with fromUser false.
     */
    public void setSeekBarProgress(int progress , String progressText){
        seekBooks.setProgress(progress);
        setSeekBarProgressText(progressText);

    }

    public void setSeekBarProgressText(String progressText){
        // The label view is looked up on every call rather than kept in a field.
        TextView txtTextProgress = (TextView) findViewById(R.id.progress_text);
        txtTextProgress.setText(progressText);
    }

    public void setSeekBarMax(int max){
        seekBooks.setMax(max);

    }

    public int getSeekBarMax(){
        return seekBooks.getMax();

    }

    /**
     * style is a drawable resource id passed to ContextCompat.getDrawable, not a style resource.
     */
    public void setSeekBarStyle(Context context , int style){
        seekBooks.setProgressDrawable(ContextCompat.getDrawable(context, style));

    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener){
        seekBooks.setOnSeekBarChangeListener(listener);
    }

    public void setBottomViewListener(BookBottomViewListener listener){
        this.bookBottomViewListener = listener;
    }
}
