/*
 * Shows one training check question from a shared list and records the user's answer back into
 * that question object. The constructor inflates the layout and picks the item at the given index,
 * but the views are filled only when the view is attached, through updateView, which also wires
 * the answer and paging listeners. A radio choice or any checkbox toggle writes a result string
 * into the shared TrainCheck and passes it with its index to the answer listener. The previous and
 * next buttons are forwarded to an optional page listener.
 */
package com.fenvitix.guardenvoy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

public class TrainCheckView extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
    
    Context mContext;
    
    /**
     * Whole question list, used only to tell whether this index is the last one.
     */
    List<TrainCheckListActivity.TrainCheck> mTrainCheckList;
    /**
     * Item shown here; its result field is overwritten in place on every answer change, so the
     * caller's list sees the answer.
     */
    TrainCheckListActivity.TrainCheck mTrainCheck;
    
    TextView typeTxt,titleTxt;
    
    private onAnsChangeListener ansChangeListener;
    
    RadioGroup mRadioGroup;
    LinearLayout mCheckGroupLL;
    RadioButton rbA,rbB,rbC,rbD,rbE;
    
    Button previous_button,next_button;
    
    /**
     * Position of mTrainCheck in mTrainCheckList; passed back with each answer and used to hide
     * the page buttons at either end.
     */
    int mIndex = 0;
    
    /* checkbox list*/
    CheckBox[] chkArray = new CheckBox[5];
    private final static String TAG = "TrainCheckView";
    
    /**
     * Inflates the question layout into this layout and looks up all child views. List.get throws
     * if index is outside the list, so the caller must pass a valid position, and nothing is shown
     * until the view is attached.
     */
    public TrainCheckView(Context context,List<TrainCheckListActivity.TrainCheck> trainCheckList,int index) {
        super(context, null);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.train_check_problem, this);
        mTrainCheckList = trainCheckList;
        mTrainCheck = trainCheckList.get(index);
        mIndex = index;
        
        typeTxt = (TextView)findViewById(R.id.problem_type);
        titleTxt = (TextView)findViewById(R.id.problem_title);
        chkArray[0] = (CheckBox)findViewById(R.id.answer_checka);
        chkArray[1] = (CheckBox)findViewById(R.id.answer_checkb);
        chkArray[2] = (CheckBox)findViewById(R.id.answer_checkc);
        chkArray[3] = (CheckBox)findViewById(R.id.answer_checkd);
        chkArray[4] = (CheckBox)findViewById(R.id.answer_checke);
        
        mRadioGroup = (RadioGroup)findViewById(R.id.single_radiogroup);
        mCheckGroupLL  = (LinearLayout)findViewById(R.id.multiple_checkgroup);
        rbA = (RadioButton)findViewById(R.id.radio_btna);
        rbB = (RadioButton)findViewById(R.id.radio_btnb);
        rbC = (RadioButton)findViewById(R.id.radio_btnc);
        rbD = (RadioButton)findViewById(R.id.radio_btnd);
        rbE = (RadioButton)findViewById(R.id.radio_btne);
        
        previous_button = (Button)findViewById(R.id.previous_page);
        next_button = (Button)findViewById(R.id.next_page);
    }
    
    public TrainCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Content is bound here rather than in the constructor, so it runs again each time the
        // view is re-attached; setting the listeners again replaces the earlier ones.
        updateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    public void updateView() {
        
        // Options are separated by '|'; the bracket class is needed because a bare | means regex
        // alternation. For example "Red|Blue|Green|Yellow" yields four options and option E is
        // hidden.
        String[] ans = mTrainCheck.content.split("[|]");
        // Type "1" is single choice on the radio group, "2" is multiple choice on the checkboxes,
        // and any other value is a judge question that hides radio buttons C and D. The stored
        // answer is appended to the type label.
        if ("1".equals(mTrainCheck.type)) {
            typeTxt.setText(mContext.getString(R.string.single_choice) + " " + mTrainCheck.answer);
            mCheckGroupLL.setVisibility(View.GONE);
            mRadioGroup.setVisibility(View.VISIBLE);
            // Only four or five options are handled; any other count leaves the button texts as
            // they were.
            if (ans.length == 4) {
                rbA.setText(ans[0]);
                rbB.setText(ans[1]);
                rbC.setText(ans[2]);
                rbD.setText(ans[3]);
                rbE.setVisibility(View.GONE);
            } else if (ans.length == 5) {
                rbA.setText(ans[0]);
                rbB.setText(ans[1]);
                rbC.setText(ans[2]);
                rbD.setText(ans[3]);
                rbE.setText(ans[4]);
                rbE.setVisibility(View.VISIBLE);
            }
        } else if ("2".equals(mTrainCheck.type)) {
            typeTxt.setText(mContext.getString(R.string.multiple_choice) + " " + mTrainCheck.answer);
            mRadioGroup.setVisibility(View.GONE);
            mCheckGroupLL.setVisibility(View.VISIBLE);
            if (ans.length == 4) {
                chkArray[0].setText(ans[0]);
                chkArray[1].setText(ans[1]);
                chkArray[2].setText(ans[2]);
                chkArray[3].setText(ans[3]);
                chkArray[4].setVisibility(View.GONE);
            } else if (ans.length == 5) {
                chkArray[0].setText(ans[0]);
                chkArray[1].setText(ans[1]);
                chkArray[2].setText(ans[2]);
                chkArray[3].setText(ans[3]);
                chkArray[4].setText(ans[4]);
                chkArray[4].setVisibility(View.VISIBLE);
            }
            
        } else {
            typeTxt.setText(R.string.judge_choice);
            rbC.setVisibility(View.GONE);
            rbD.setVisibility(View.GONE);
        }
        
        titleTxt.setText(mTrainCheck.title);
        
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the selected button to a 1-based result, A = "1" through E = "5", then
                // reports it. The answer listener is called without a null check, so it must be
                // set before the user can choose.
                switch(checkedId) {
                    case R.id.radio_btna:{
                        mTrainCheck.result = "1";
                        ansChangeListener.onAnsChange(mTrainCheck, mIndex);
                        break;
                    }
                    case R.id.radio_btnb:{
                        mTrainCheck.result = "2";
                        ansChangeListener.onAnsChange(mTrainCheck, mIndex);
                        break;
                    }
                    case R.id.radio_btnc:{
                        mTrainCheck.result = "3";
                        ansChangeListener.onAnsChange(mTrainCheck, mIndex);
                        break;
                    }
                    case R.id.radio_btnd:{
                        mTrainCheck.result = "4";
                        ansChangeListener.onAnsChange(mTrainCheck, mIndex);
                        break;
                    }
                    case R.id.radio_btne:{
                        mTrainCheck.result = "5";
                        ansChangeListener.onAnsChange(mTrainCheck, mIndex);
                        break;
                    }
                    
                }
            }
        });
        
        // This view itself handles every checkbox, so each toggle rebuilds the whole
        // multiple-choice result.
        chkArray[0].setOnCheckedChangeListener(this);
        chkArray[1].setOnCheckedChangeListener(this);
        chkArray[2].setOnCheckedChangeListener(this);
        chkArray[3].setOnCheckedChangeListener(this);
        chkArray[4].setOnCheckedChangeListener(this);
        
        previous_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The page listener is optional; without one these buttons do nothing.
                if (onPageButtonClickListener != null) {
                    onPageButtonClickListener.onPreviousPageButtonClickListener();
                }
            }
            
        });
        
        next_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPageButtonClickListener != null) {
                    onPageButtonClickListener.onNextPageButtonClickListener();
                }
            }
            
        });
        
        // Previous is hidden on the first item and next on the last: with ten items, index 9 hides
        // next, and a single-item list hides both.
        if (mIndex < 1) {
            previous_button.setVisibility(View.GONE);
        }
        if (mIndex >=  mTrainCheckList.size() - 1) {
            next_button.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Recomputes from all five boxes rather than from the toggled one, so the stored result
        // matches the checked state after every toggle.
        mTrainCheck.result = getCheckResult();
        ansChangeListener.onAnsChange(mTrainCheck, mIndex);
    }
    
    /**
     * Joins the 1-based positions of the checked boxes with '|' in A-to-E order, so A and C
     * checked gives "1|3". With none checked it returns an empty string.
     */
    public String getCheckResult() {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<chkArray.length; i++) {
            if(chkArray[i].isChecked()){
                if (sb.length() > 0)  {
                    sb.append("|");
                    sb.append("" + (i + 1));
                } else {
                    sb.append("" + (i + 1));
                }
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Receives the updated question and its list position after every answer change.
     */
    public interface onAnsChangeListener {
        public void onAnsChange(TrainCheckListActivity.TrainCheck mTrainCheck,int index);
    }
    
    public onAnsChangeListener getAnsChangeListener() {
        return ansChangeListener;
    }

    public void setAnsChangeListener(onAnsChangeListener ansChangeListener) {
        this.ansChangeListener = ansChangeListener;
    }
    
    
    /**
     * Lets the host move between questions; this view does no paging itself.
     */
    public interface OnPageButtonClickListener{
        public void onNextPageButtonClickListener();
        public void onPreviousPageButtonClickListener();
    }
    
    private OnPageButtonClickListener onPageButtonClickListener;
    
    public void setPageButtonClickListener( OnPageButtonClickListener onPageButtonClickListener){
        this.onPageButtonClickListener = onPageButtonClickListener;
    }        
}
