/*
 * Shows a list of report reasons in which every row except the last is a checkbox row and the last
 * row is a footer with an extra checkbox and a free-text box. getItemViewType picks the layout
 * from the position, and onCreateViewHolder maps that type to a holder. Each holder writes user
 * input straight back into the ReportReason it is bound to: ordinary rows copy the checked state,
 * and the footer copies its checked state and its trimmed text into key.
 */
package com.calnotix.callkit.feed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.bean.ReportReason;

import java.util.Locale;

public class ReportReasonAdapter extends BaseAdapter<ItemViewHolder<ReportReason>, ReportReason> {
    public ReportReasonAdapter(ItemViewListener listener) {
        super(listener);
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 items, positions 0 to 3 get type 0 and position 4 gets type 1, so a one-item list
        // shows only the footer.
        return position == getItemCount() - 1 ? 1 : 0;
    }

    @Override
    public ItemViewHolder<ReportReason> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0 builds the footer holder.
        return viewType == 0 ?
                new ReportReasonViewHolder(createView(parent, R.layout.callkit_item_report), mListener) :
                new ReportFooterViewHolder(createView(parent, R.layout.callkit_footer_report), mListener);
    }

    public static class ReportReasonViewHolder extends ItemViewHolder<ReportReason> implements CompoundButton.OnCheckedChangeListener {
        public final TextView descView;
        public final CheckBox checkBox;

        public ReportReasonViewHolder(View itemView, ItemViewListener listener) {
            super(itemView, listener);
            descView = itemView.findViewById(R.id.tv_desc);
            checkBox = itemView.findViewById(R.id.cb);
            // Because this holder is the listener, every change of the box writes into data,
            // whether it comes from a tap or from setChecked in updateViewInfo.
            checkBox.setOnCheckedChangeListener(this);
            // Row clicks reach the onClick override below, which toggles the box instead of
            // passing the click on.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // data is the ReportReason currently bound to this holder, so the checked state is
            // stored on the item and not on the view.
            this.data.isChecked = isChecked;
        }

        @Override
        public void onClick(View v) {
            // A tap anywhere on the row toggles the box, which then fires onCheckedChanged; clicks
            // from any other view fall back to the base handling.
            if (v == itemView) {
                checkBox.toggle();
            } else {
                super.onClick(v);
            }
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            // setChecked fires onCheckedChanged only when the value differs, and it then writes
            // back the same value that was just read from data.
            checkBox.setChecked(data.isChecked);
            descView.setText(data.label);
        }
    }

    public static class ReportFooterViewHolder extends ItemViewHolder<ReportReason> {
        private final CheckBox checkBox;
        private final EditText editText;
        private final TextView limitView;
        private final View editArea;

        public ReportFooterViewHolder(View itemView, ItemViewListener listener) {
            super(itemView, listener);
            checkBox = itemView.findViewById(R.id.cb);
            editText = itemView.findViewById(R.id.et);
            limitView = itemView.findViewById(R.id.tv_limit);
            editArea = itemView.findViewById(R.id.edit_area);

            // The "other" view only toggles the checkbox, so the checkbox listener below handles
            // both ways of selecting this option.
            itemView.findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The text area is visible only while the box is checked; unchecking hides it
                    // but leaves the typed text and data.key unchanged.
                    editArea.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    data.isChecked = isChecked;
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The counter shows the untrimmed length, for example "12/300"; the 300 is
                    // only displayed here and is not enforced by this code.
                    limitView.setText(String.format(Locale.getDefault(), "%d/300", s.length()));
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit and stores the trimmed text, so "  spam " is kept as
                    // "spam".
                    data.key = editText.getText().toString().trim();
                }
            });
        }
    }
}
