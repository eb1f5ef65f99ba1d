/*
 * Bottom-sheet menu for picking one gift, showing the balance, and confirming or topping up
 * through GiftMenuListener. A GiftAdapter in picker mode holds the gifts; tapping a row toggles
 * its isChecked flag, keeping selectedPosition and selectedGift in step. Each show() builds a
 * fresh dialog and view, and dismissing it clears every check and the selection. Confirm checks
 * the chosen price against the user's total balance before handing the gift to the listener.
 */
package com.calnotix.callkit.call.gift;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.utils.ToastUtils;

import java.util.List;

public class GiftMenuDialog implements View.OnClickListener {

    private final Context context;
    private final GiftMenuListener listener;
    private final GiftAdapter adapter;

    /**
     * Adapter index of the checked gift, or -1 when none is checked.
     */
    private int selectedPosition = -1;
    private GiftInfo selectedGift;

    private BottomSheetDialog dialog;
    RecyclerView recyclerView;
    TextView restMoneyText;

    /**
     * Only drives the displayed amount; the confirm check reads UserInfo.MINE.total_balance
     * directly.
     */
    private long balance;

    public GiftMenuDialog(Context context, GiftMenuListener listener) {
        this.context = context;
        this.listener = listener;
        this.adapter = new GiftAdapter(new ItemViewListener() {

            @Override
            public void onItemClicked(View view, int position, int groupPosition, Object data) {
                GiftInfo gift = adapter.itemAt(position);
                // Tapping the checked row unchecks it. The uncheck must run before
                // selectedPosition is reset, because selectGift refreshes the row at
                // selectedPosition.
                if (selectedPosition == position) {
                    selectGift(gift);
                    selectedPosition = -1;
                } else {
                    // Switching from row 2 to row 5 first toggles row 2 off while selectedPosition
                    // is still 2, then sets it to 5 so the second toggle refreshes row 5.
                    if (selectedPosition != -1) {
                        selectGift(adapter.itemAt(selectedPosition));
                    }
                    selectedPosition = position;
                    selectGift(gift);
                }
            }

        }, false);
        balance = UserInfo.MINE.total_balance;
    }

    /**
     * selectedGift follows the toggled item's new state. Callers must set selectedPosition to that
     * item's index first, since that is the row refreshed.
     */
    private void selectGift(GiftInfo item) {
        if (item != null) {
            item.toggle();
            if (item.isChecked) {
                selectedGift = item;
            } else {
                selectedGift = null;
            }
            adapter.notifyItemChanged(selectedPosition);
        }
    }

    private void initList() {
        restMoneyText.setText(String.valueOf(balance));
        // Two rows that scroll sideways.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
    }

    public void setBalance(long balance) {
        this.balance = balance;
        // While no dialog is showing, only the field changes; the next show() writes it to the
        // view through initList.
        if (dialog != null && dialog.isShowing()) {
            restMoneyText.setText(String.valueOf(balance));
        }
    }

    public void setGifts(List<GiftInfo> list) {
        adapter.resetList(list);
    }

    public boolean isEmpty() {
        return adapter.getItemCount() == 0;
    }

    public void show() {
        // Drops any dialog already open, so at most one sheet shows at a time.
        dismiss();

        dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.callkit_gifts_menu, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView = view.findViewById(R.id.rv);
        restMoneyText = view.findViewById(R.id.tv_rest_money);
        view.findViewById(R.id.tv_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_top_up).setOnClickListener(this);
        initList();
        dialog.setContentView(view);
        // Clearing every isChecked here means the next show starts with no gift marked, since the
        // same GiftInfo objects stay in the adapter.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onClosed();

                if (adapter.getItemCount() > 0) {
                    for (GiftInfo item : adapter.itemList()) {
                        item.isChecked = false;
                    }
                }
                selectedPosition = -1;
                selectedGift = null;
            }
        });
        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        selectedGift = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_confirm) {
            // Confirm needs a selection, then a price no greater than the current total balance;
            // an equal price passes.
            if (selectedGift == null) {
                ToastUtils.showToast(context, "请至少选择一种礼物", Toast.LENGTH_SHORT);
            } else if (selectedGift.price > UserInfo.MINE.total_balance) {
                listener.onBalanceInsufficient();
            } else {
                // One gift per confirm: count is set to 1 on the shared GiftInfo before it is
                // passed on.
                selectedGift.count = 1;
                listener.onGiftConfirm(selectedGift);
            }
        } else if (id == R.id.btn_top_up) {
            listener.onTopUp();
        }
    }

    /**
     * Callbacks the owner implements to act on the menu's buttons and its closing.
     */
    public interface GiftMenuListener {
        void onTopUp();

        void onGiftConfirm(GiftInfo info);

        void onClosed();

        void onBalanceInsufficient();
    }
}
