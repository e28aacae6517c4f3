/*
 * Shows a form for creating or editing an account record, with a name field and an eight-cell
 * colour grid. If the intent carries an "account" extra, that model is edited in place; if not, a
 * new one is created. On save, an empty objectId sends the model to AccountCloud.createAccount,
 * and any other value sends it to updateAccount. A successful callback mirrors the change into
 * AccountStore, makes the account current and refreshes the left drawer if it exists.
 */
package com.melmerix.bill.module.bill.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.cloud.AccountCloud;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.panel.AccountStore;
import com.melmerix.bill.module.bill.view.AccountLeftDrawer;

import java.io.Serializable;

public class AddAccountActivity extends BaseSwipeBackActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
  private GridView gridView;
  private TextView cancelButton;
  private TextView saveButton;
  private EditText nameEdit;
  private RelativeLayout editLayout;
  private AccountModel account;
  /**
   * One-based colour index, so grid position p maps to p+1. The default of 1 is overwritten from
   * account.colorIndex in initViews.
   */
  private int selectedColor = 1;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_account);
    // With no extra the screen is in create mode with a fresh model. Otherwise the passed model is
    // edited, and colour taps and saving write straight into it.
    Serializable temp = getIntent().getSerializableExtra("account");
    if(temp==null){
      account = new AccountModel();
    }else {
      account = (AccountModel) temp;
    }
    initViews();
    bindListeners();
  }

  private void initViews(){
    cancelButton = (TextView)findViewById(R.id.cancel);
    saveButton = (TextView)findViewById(R.id.save);
    gridView = (GridView)findViewById(R.id.gridview);
    // getView reads selectedColor each time it renders, so setting selectedColor after setAdapter
    // still places the check mark correctly.
    colorAdapter = new ColorGridAdapter();
    gridView.setAdapter(colorAdapter);
    nameEdit = (EditText)findViewById(R.id.edit);
    nameEdit.setText(account.name);
    selectedColor = account.colorIndex;
    editLayout = (RelativeLayout)findViewById(R.id.addedit_layout);
    editLayout.setOnClickListener(this);
  }

  private void bindListeners(){
    cancelButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
    gridView.setOnItemClickListener(this);
  }

  private ColorGridAdapter colorAdapter;

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Tapping the third cell (position 2) stores 3 in both fields. notifyDataSetChanged redraws
    // the grid so the check mark moves.
    selectedColor = position+1;
    account.colorIndex = selectedColor;
    colorAdapter.notifyDataSetChanged();
  }

  @Override
  public void onClick(View v) {
    if(v==cancelButton){
      finish();
    }else if(v==saveButton){
      String name = nameEdit.getText().toString();
      // isEmpty checks only for zero length, so a name made of spaces passes this guard.
      if(TextUtils.isEmpty(name)){
        ToastUtil.show("请输入账本名称");
        return;
      }
      account.name = name;
      // When isNameAvailable returns false, this method does nothing more.
      if(AccountStore.isNameAvailable(account)){
        if(TextUtils.isEmpty(account.objectId)){
          showLoading("正在创建账本...");
          AccountCloud.createAccount(account,new SaveCallback() {
            @Override
            public void done(AVException e) {
              dismissLoading();
              // On failure the message is toasted and the screen stays open with the edited model,
              // so saving can be retried.
              if (e == null) {
                AccountStore.addAccountLocal(account);
              } else {
                ToastUtil.show(e.getMessage());
                return;
              }
              // Only the create path sets RESULT_OK; the update path finishes without setting a
              // result.
              setResult(RESULT_OK);
              finish();
              // finish() does not end this callback, so the current account is still set and the
              // drawer refreshed after it.
              AccountStore.setCurrentAccount(account);
              if (AccountLeftDrawer.instance!=null){
                AccountLeftDrawer.instance.refresh();
              }
            }
          });
        }else{
          showLoading("正在修改账本...");
          AccountCloud.updateAccount(account,new SaveCallback(){
            @Override
            public void done(AVException e) {
              dismissLoading();
              if (e == null) {
                AccountStore.updateAccountLocal(account);
              } else {
                ToastUtil.show(e.getMessage());
                return;
              }
              finish();
              AccountStore.setCurrentAccount(account);
              if (AccountLeftDrawer.instance!=null){
                AccountLeftDrawer.instance.refresh();
              }
            }
          });
        }
      }
    }else if(v==editLayout){
      //弹出输入法
      InputMethodManager imm = (InputMethodManager) this
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      // The whole edit layout is clickable, so a tap anywhere in it asks for the keyboard on
      // nameEdit.
      imm.showSoftInput(nameEdit, 0);
    }
  }

  /**
   * Draws exactly eight cells. It inflates a new view on every call instead of reusing
   * convertView, and marks the cell that matches selectedColor.
   */
  class ColorGridAdapter extends BaseAdapter{

    @Override
    public int getCount() {
      return 8;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      convertView = getLayoutInflater().inflate(R.layout.add_account_color_grid_item, null);
      // The position is shifted to the same one-based index used by selectedColor. Because
      // getCount returns 8, positions run 0 to 7 and the default branch is not reached.
      switch (position+1) {
        case 1:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_1);
        }
        break;
        case 2:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_2);
        }
        break;
        case 3:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_3);
        }
        break;
        case 4:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_4);
        }
        break;
        case 5:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_5);
        }
        break;
        case 6:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_6);
        }
        break;
        case 7:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_7);
        }
        break;
        case 8:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_8);
        }
        break;
        default:{
          convertView.findViewById(R.id.view).setBackgroundResource(R.drawable.account_bg_1);
        }
        break;
      }
      // For example, selectedColor 3 shows the check mark only at position 2.
      if(position==selectedColor-1){
        convertView.findViewById(R.id.gou).setVisibility(View.VISIBLE);
      }else{
        convertView.findViewById(R.id.gou).setVisibility(View.GONE);
      }
      return convertView;
    }
  }
}
