/*
 * Shows a bottom dialog with two pickers for a height in feet and inches and passes the chosen
 * pair to a callback. The constructor builds the dialog and binds its buttons once. show() fills
 * the pickers, preselects the given values and keeps the foot and inch fields in step with
 * scrolling. Select hands those fields to the ResultHandler and closes the dialog, while cancel
 * only closes it.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;

import java.util.ArrayList;

import org.feezu.liuli.timeselector.view.PickerView;

/**
 * 高度
 */
public class HeightSelector
{

    private PickerView foot_pv;
    private PickerView inch_pv;
    private DialogPlus selectorDialog;

    private ArrayList<String> footList;
    private ArrayList<String> inchList;

    private TextView tv_cancel;
    private TextView tv_select;

    private ResultHandler handler;
    private Context context;

    /**
     * Start as show()'s arguments and are overwritten by each onSelect, so select reports whatever
     * was last passed in or scrolled to.
     */
    private int foot;
    private int inch;

    public HeightSelector(Context context, ResultHandler resultHandler)
    {
        this.context = context;
        this.handler = resultHandler;
        // initDialog must run first, because initView looks its views up in the dialog's holder
        // view.
        initDialog();
        initView();
    }

    private void initDialog()
    {
        if (selectorDialog == null)
        {
            selectorDialog = new DialogPlus.Builder(context).setCancelable(false)
                    .setContentHolder(new ViewHolder(R.layout.popmenu_height_selector))
                    .setGravity(DialogPlus.Gravity.BOTTOM)
                    .create();
        }
    }

    private void initView()
    {
        foot_pv = selectorDialog.getHolderView().findViewById(R.id.foot_pv);
        inch_pv = selectorDialog.getHolderView().findViewById(R.id.inch_pv);

        tv_cancel = selectorDialog.getHolderView().findViewById(R.id.tv_cancle);
        tv_select = selectorDialog.getHolderView().findViewById(R.id.tv_select);

        tv_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectorDialog.dismiss();
            }
        });

        tv_select.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Reports the stored fields rather than reading the pickers at click time.
                handler.handle(foot,inch);
                selectorDialog.dismiss();
            }
        });

    }

    public void show(int foot, int inch)
    {

        initArrayList();

        this.foot = foot;
        foot_pv.setData(footList);
        foot_pv.setCanScroll(true);
        // A value outside the list, such as 7 feet, gives -1, so the picker keeps its default
        // position while this.foot still holds 7 until the user scrolls.
        int footPosition = footList.indexOf(this.foot + "'");
        if(footPosition >= 0)
            foot_pv.setSelected(footPosition);
        foot_pv.setOnSelectListener(new PickerView.onSelectListener()
        {
            @Override
            public void onSelect(String text)
            {
                // Parses only the first character, so "5'" gives 5; this holds because every foot
                // entry is a single digit.
                HeightSelector.this.foot = Integer.valueOf(text.substring(0, 1));
            }
        });

        this.inch = inch;
        inch_pv.setData(inchList);
        inch_pv.setCanScroll(true);
        int inchPosition = inchList.indexOf(this.inch + "\"");
        if(inchPosition >= 0)
            inch_pv.setSelected(inchPosition);
        inch_pv.setOnSelectListener(new PickerView.onSelectListener()
        {
            @Override
            public void onSelect(String text)
            {
                // Drops the trailing inch mark, so "11\"" gives 11.
                HeightSelector.this.inch = Integer.valueOf(text.substring(0, text.length() - 1));
            }
        });

        selectorDialog.show();
    }

    private void initArrayList()
    {
        // The lists are built once and reused by later show() calls.
        if(footList == null || footList.size() == 0) {
            footList = new ArrayList<>();
            for (int i = 4; i <= 6; i++)
            {
                footList.add(i + "'");
            }
        }
        if(inchList == null || inchList.size() == 0) {
            inchList = new ArrayList<>();
            // Produces the 11 entries "1\"" through "11\"".
            for (int i = 1; i < 12; i++)
            {
                inchList.add(i + "\"");
            }
        }
    }


    /**
     * Called with the foot and inch values when select is tapped.
     */
    public interface ResultHandler{
        void handle(int foot, int inch);
    }
}
