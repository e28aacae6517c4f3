/*
 * Builds the account drawer as a grid of cards, two per row: the default account first, one card
 * per stored account, and an add card last. Each card shows that account's income and expense,
 * summed from its bills, and refresh adds these into drawer-wide totals and a balance. Tapping a
 * card selects the account through AccountStore or opens the add screen. The manage button toggles
 * per-card delete and modify overlays. Deletion first soft-deletes in the cloud and, only on
 * success, removes the account's local bills and row and rebuilds the grid.
 */
package com.melmerix.bill.module.bill.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.melmerix.answer.LoginGuard;
import com.melmerix.base.db.BaseOrmModel;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.dialog.LoadingDialog;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.activity.AddAccountActivity;
import com.melmerix.bill.module.bill.cloud.AccountCloud;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountLeftDrawer extends LinearLayout implements View.OnClickListener {

    /**
     * Set to the most recently constructed drawer.
     */
    public static AccountLeftDrawer instance;
    /**
     * Sums of every card's totals; refresh resets them first and updateTotals adds to them.
     */
    private float totalIncome = 0, totalExpense = 0;
    private AccountSelectListener callback;

    private LinearLayout container;
    private TextView allIncomeView;
    private TextView allExpenseView;
    private TextView balanceView;
    private TextView manageButton;
    /**
     * Holds the manage overlays of real account cards only; it is rebuilt on every refresh and
     * shown or hidden by updateManageMode.
     */
    private List<View> accountViews = new ArrayList<View>();

    public AccountLeftDrawer(Context context, AccountSelectListener callback) {
        super(context);
        AccountLeftDrawer.instance = this;
        this.callback = callback;
        LayoutInflater.from(context).inflate(R.layout.account_left_drawer, this);
        container = (LinearLayout) findViewById(R.id.container);
        allIncomeView = (TextView) findViewById(R.id.allshouru);
        allExpenseView = (TextView) findViewById(R.id.allzhichu);
        balanceView = (TextView) findViewById(R.id.allyue);
        manageButton = (TextView) findViewById(R.id.manage);
        manageButton.setOnClickListener(manageClickListener);
        refresh();
    }

    /**
     * Fills one card by position. Position 0 is the default account and total (accounts.size() +
     * 1) is the add card. Every position between shows account, which refresh takes from index
     * position - 1.
     */
    private void bindAccountItem(int position, TextView nameView, TextView totalIncomeView,
                                 View selectView, TextView totalExpenseView, View manageView,
                                 AccountModel account, int total) {
        AccountModel currentAccount = AccountStore.getCurrentAccount();
        if (position == 0) {
            nameView.setText("默认账本");
            nameView.setBackgroundResource(R.drawable.account_bg_1);
            nameView.setTextColor(Color.WHITE);
            // A null tag tells onClick to select the default account.
            nameView.setTag(null);
            if (currentAccount == null) {
                selectView.setVisibility(VISIBLE);
            } else {
                selectView.setVisibility(GONE);
            }
            updateTotals(null, totalIncomeView, totalExpenseView);
        } else if (position == total) {
            nameView.setText("添加账本");
            nameView.setBackgroundResource(R.drawable.account_bg_add);
            nameView.setTextColor(0xFFB8B8B8);
            // The tag "add" makes onClick open AddAccountActivity.
            nameView.setTag("add");
            totalIncomeView.setVisibility(INVISIBLE);
            totalExpenseView.setVisibility(INVISIBLE);
            selectView.setVisibility(GONE);
        } else {
            manageView.setTag(account);
            manageView.findViewById(R.id.delete).setTag(account);
            manageView.findViewById(R.id.modify).setTag(account);
            manageView.findViewById(R.id.delete).setOnClickListener(deleteClickListener);
            manageView.findViewById(R.id.modify).setOnClickListener(modifyClickListener);
            // Only real accounts get a manage overlay, so manage mode never applies to the default
            // or add cards.
            accountViews.add(manageView);
            updateTotals(account, totalIncomeView, totalExpenseView);
            // Copies the name character by character, so the text equals account.name.
            StringBuffer temp = new StringBuffer();
            char[] chars = account.name.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                temp.append(chars[i]);
            }
            nameView.setText(temp.toString());
            nameView.setTag(account);
            // Selection is matched by name, as in AccountStore.setCurrentAccount.
            if (currentAccount != null && currentAccount.name.equals(account.name)) {
                selectView.setVisibility(VISIBLE);
            } else {
                selectView.setVisibility(GONE);
            }
            // Indexes 1 to 8 each pick their own background; any other value falls back to the
            // first.
            switch (account.colorIndex) {
                case 1:
                    nameView.setBackgroundResource(R.drawable.account_bg_1);
                    break;
                case 2:
                    nameView.setBackgroundResource(R.drawable.account_bg_2);
                    break;
                case 3:
                    nameView.setBackgroundResource(R.drawable.account_bg_3);
                    break;
                case 4:
                    nameView.setBackgroundResource(R.drawable.account_bg_4);
                    break;
                case 5:
                    nameView.setBackgroundResource(R.drawable.account_bg_5);
                    break;
                case 6:
                    nameView.setBackgroundResource(R.drawable.account_bg_6);
                    break;
                case 7:
                    nameView.setBackgroundResource(R.drawable.account_bg_7);
                    break;
                case 8:
                    nameView.setBackgroundResource(R.drawable.account_bg_8);
                    break;
                default:
                    nameView.setBackgroundResource(R.drawable.account_bg_1);
                    break;
            }
        }
        // Every bound card routes taps to onClick, which acts on the tag set above.
        nameView.setOnClickListener(this);
    }

    /**
     * Sums one account's bills, or, with null, the bills whose account column is null, which
     * belong to the default account. A query failure leaves bills null, which shows zeros and adds
     * nothing to the drawer totals.
     */
    private void updateTotals(AccountModel account, TextView totalIncomeView, TextView totalExpenseView) {
        com.j256.ormlite.stmt.QueryBuilder queryBuilder = DbHelper.getQueryBuilder(BillModel.class);
        List<BillModel> bills = null;
        try {
            if (account == null) {
                queryBuilder.where().isNull("account");
            } else {
                queryBuilder.where().eq("account", account);
            }
            bills = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (bills == null) {
            totalIncomeView.setText("收入:0.00");
            totalExpenseView.setText("支出:0.00");
        } else {
            float income = 0.0f, expense = 0.0f;
            BillModel bean;
            for (int t = 0; t < bills.size(); t++) {
                bean = bills.get(t);
                if (bean.type == 1) {
                    income += bean.value;
                } else {
                    expense += bean.value;
                }
            }
            // Accumulates into the drawer totals, which is why refresh resets them before binding.
            totalIncome += income;
            totalExpense += expense;
            totalIncomeView.setText("收入:" + MoneyFormatter.format(income));
            totalExpenseView.setText("支出:" + MoneyFormatter.format(expense));
        }
    }

    private LoadingDialog loadingDialog = null;

    // Two items per row: position 0 is the default account, the last position the "add" item.
    public void refresh() {
        totalIncome = totalExpense = 0.0f;
        container.removeAllViews();
        accountViews.clear();
        List<AccountModel> accounts = AccountStore.listAccounts();
        // Rows are the ceiling of (accounts + 2) / 2. E.g. 3 accounts give 5 cards: 5 / 2 = 2,
        // which is odd, so 3 rows. 2 accounts give 4 cards in 2 rows.
        int lines = (accounts.size() + 2) / 2;
        if (((accounts.size() + 2) % 2) == 1) {
            lines++;
        }
        AccountModel account = null;
        View childView;
        TextView nameView;
        TextView totalIncomeView;
        View selectView;
        TextView totalExpenseView;
        View manageView;
        int position = 0;
        for (int i = 0; i < lines; i++) {
            childView = LayoutInflater.from(getContext()).inflate(R.layout.account_left_drawer_item, null);
            container.addView(childView);
            nameView = (TextView) childView.findViewById(R.id.name1);
            totalIncomeView = (TextView) childView.findViewById(R.id.shouru1);
            totalExpenseView = (TextView) childView.findViewById(R.id.zhichu1);
            selectView = childView.findViewById(R.id.select1);
            manageView = childView.findViewById(R.id.manage_item1);
            // The first card of row i has position 2i and shows account index 2i - 1. Row 0 holds
            // the default card instead. When the add card falls here, the size check fails and
            // account stays null.
            if (accounts.size() > i * 2 - 1 && position != 0) {
                account = accounts.get(i * 2 - 1);
            } else {
                account = null;
            }
            bindAccountItem(position, nameView, totalIncomeView, selectView, totalExpenseView,
                    manageView, account, accounts.size() + 1);
            position++;

            nameView = (TextView) childView.findViewById(R.id.name2);
            totalIncomeView = (TextView) childView.findViewById(R.id.shouru2);
            totalExpenseView = (TextView) childView.findViewById(R.id.zhichu2);
            selectView = childView.findViewById(R.id.select2);
            manageView = childView.findViewById(R.id.manage_item2);
            // The second card has position 2i + 1 and index 2i. At the add position account is
            // left as it is, since bindAccountItem ignores it there. Past that position the card
            // is hidden and position is not advanced, which only happens in the last row. E.g.
            // with 3 accounts: row 0 holds the default card and index 0, row 1 indexes 1 and 2,
            // and row 2 the add card and a hidden cell.
            if (accounts.size() > i * 2 && position != accounts.size() + 1) {
                account = accounts.get(i * 2);
            } else if (position > accounts.size() + 1) {
                nameView.setVisibility(INVISIBLE);
                totalIncomeView.setVisibility(INVISIBLE);
                totalExpenseView.setVisibility(INVISIBLE);
                selectView.setVisibility(GONE);
                continue;
            }
            bindAccountItem(position, nameView, totalIncomeView, selectView, totalExpenseView,
                    manageView, account, accounts.size() + 1);
            position++;
        }
        // Drawer totals include the default account's bills as well as those of every stored
        // account.
        allIncomeView.setText(MoneyFormatter.format(totalIncome));
        allExpenseView.setText(MoneyFormatter.format(totalExpense));
        balanceView.setText("余额：" + MoneyFormatter.format(totalIncome - totalExpense));
        // Applies the current manage mode to the freshly built overlays.
        updateManageMode();
    }

    /**
     * The button's own text is the mode state: 管理 means off and 完成 means on. Switching on is
     * refused with a toast when no account card exists.
     */
    private OnClickListener manageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (manageButton.getText().toString().equals("管理")) {
                if (accountViews.size() == 0) {
                    ToastUtil.show("没有可编辑账本");
                    return;
                }
                manageButton.setText("完成");
            } else {
                manageButton.setText("管理");
            }
            updateManageMode();
        }
    };

    private void updateManageMode() {
        if (manageButton.getText().toString().equals("完成")) {
            for (int i = 0; i < accountViews.size(); i++) {
                accountViews.get(i).setVisibility(VISIBLE);
            }
        } else {
            for (int i = 0; i < accountViews.size(); i++) {
                accountViews.get(i).setVisibility(GONE);
            }
        }
    }

    /**
     * Soft-deletes in the cloud first. Local bills, the current selection and the row are touched
     * only once the save succeeds; otherwise the error message is shown.
     */
    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final AccountModel account = (AccountModel) v.getTag();
            showLoading("正在删除...");
            AccountCloud.deleteAccount(account, new SaveCallback() {

                @Override
                public void done(AVException e) {
                    hideLoading();
                    if (e == null) {
                        // Removes this account's bills locally; a SQLException is only logged, and
                        // the account row is still deleted.
                        DeleteBuilder<BaseOrmModel, Integer> bills = DbHelper.getDeleteBuilder(BillModel.class);
                        try {
                            bills.where().eq("account", account);
                            bills.delete();
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        // Clears the selection, matched by name, when the deleted account was
                        // current, so the default account becomes current.
                        if (AccountStore.getCurrentAccount() != null && AccountStore.getCurrentAccount().name.equals(account.name)) AccountStore.setCurrentAccount(null);
                        DbHelper.delete(account);
                        AccountLeftDrawer.this.refresh();
                        // Keeps manage mode on after the rebuild and shows the new overlays.
                        manageButton.setText("完成");
                        for (int i = 0; i < accountViews.size(); i++) {
                            accountViews.get(i).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ToastUtil.show(e.getMessage());
                    }
                }
            });
        }
    };

    private OnClickListener modifyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getContext(), AddAccountActivity.class);
            // Hands the tagged account to AddAccountActivity under the extra key account.
            intent.putExtra("account", (AccountModel) v.getTag());
            getContext().startActivity(intent);
        }
    };

    /**
     * Creates one cancelable dialog lazily and reuses it; the text is updated even when the dialog
     * is already showing.
     */
    public void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.loadingText.setText(text);
    }

    public void hideLoading() {
        // Dismissal is handed to AppContext.post instead of running directly in the save callback.
        AppContext.post(new Runnable() {
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Dispatches on the card's tag. Null selects the default account. The string add opens
     * AddAccountActivity with request code 100, but only when LoginGuard.requireLogin returns
     * false. An AccountModel tag becomes current, and setCurrentAccount then reloads the main
     * view.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            AccountStore.setCurrentAccount(null);
        } else if (tag instanceof String) {
            if (((String) tag).equals("add")) {
                if (!LoginGuard.requireLogin((Activity) getContext(), callback)) {
                    Intent intent = new Intent(getContext(), AddAccountActivity.class);
                    ((Activity) getContext()).startActivityForResult(intent, 100);
                }
            }
        } else {
            AccountModel account = (AccountModel) tag;
            AccountStore.setCurrentAccount(account);
        }
    }

}
