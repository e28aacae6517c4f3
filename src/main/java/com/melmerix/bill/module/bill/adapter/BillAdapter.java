/*
 * Lists bills for the current account within a month window, newest first, in pages of ten.
 * setMonth sets the inclusive startTime/endTime window, reload fetches the first page, and
 * loadMore appends the next page by offset. getView shows a date header with day totals whenever a
 * row's date differs from the row above. The constructor calls reload before any setMonth, while
 * both bounds are still 0.
 */
package com.melmerix.bill.module.bill.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.WriteBillActivity;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillAdapter extends BaseAdapter
{
  /**
   * Inclusive bounds in milliseconds, set only by setMonth.
   */
  private long startTime;
  private long endTime;

  /**
   * The tint colour cycles every nine positions through colorForIndex.
   */
  public static Drawable tintDrawableByIndex(Drawable drawable, int position)
  {
    ColorStateList states = ColorStateList.valueOf(colorForIndex(position));
    return tintDrawable(drawable, states);
  }

  public static Drawable tintDrawable(Drawable drawable, ColorStateList colors)
  {
    // setTintList acts on the wrapper, so callers must use the returned drawable rather than the
    // one passed in.
    final Drawable wrappedDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
    android.support.v4.graphics.drawable.DrawableCompat.setTintList(wrappedDrawable, colors);
    return wrappedDrawable;
  }

  /**
   * Type 0 selects expense names and any other type selects income names. index must be within the
   * chosen array.
   */
  public static String getTypeName(int type, int index){
    if(type==0){
      return WriteBillActivity.expenseNames[index];
    }else{
      return WriteBillActivity.incomeNames[index];
    }
  }

  /**
   * Compares local-time yyyyMMdd strings, so any two instants on the same calendar day match.
   */
  public static boolean isSameDay(long today,long target){
    Date date1 = new Date(today);
    Date date2 = new Date(target);
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    return df.format(date1).equals(df.format(date2));
  }

  public static boolean usesDefaultIcon(BillModel bill){
    // Either an empty name or picIndex 0 means the row falls back to nameIndex for its icon and
    // label.
    return TextUtils.isEmpty(bill.name) || bill.picIndex==0;
  }

  /**
   * For example, position 10 gives 10 % 9 = 1 and so 0xff90c7f2. A negative position gives a
   * negative remainder and falls to the last colour.
   */
  public static int colorForIndex(int position){
    if(position % 9 == 0){
      return 0xffffd178;
    }else if(position % 9 == 1){
      return 0xff90c7f2;
    }else if(position % 9 == 2){
      return 0xfff8aa8f;
    }else if(position % 9 == 3){
      return 0xffa3d989;
    }else if(position % 9 == 4){
      return 0xff8ad5b1;
    }else if(position % 9 == 5){
      return 0xffe49fce;
    }else if(position % 9 == 6){
      return 0xffffa6c0;
    }else if(position % 9 == 7){
      return 0xffa8b6ea;
    }else{
      return 0xffc2e68f;
    }
  }

  public static String weekdayName(int dayOfWeek) {
    if(dayOfWeek==Calendar.SUNDAY){
      return "周日";
    }else if(dayOfWeek==Calendar.MONDAY){
      return "周一";
    }else if(dayOfWeek==Calendar.TUESDAY){
      return "周二";
    }else if(dayOfWeek==Calendar.WEDNESDAY){
      return "周三";
    }else if(dayOfWeek==Calendar.THURSDAY){
      return "周四";
    }else if(dayOfWeek==Calendar.FRIDAY){
      return "周五";
    }else if(dayOfWeek==Calendar.SATURDAY){
      return "周六";
    }
    // Returned for any value that is not one of the seven Calendar weekday constants.
    return "周末";
 }

  public BillModel getBill(int position){
    // Returns null for a null or empty list; otherwise position must be in range.
    if(bills == null || bills.size() == 0){
      return null;
    }
    return this.bills.get(position);
  }

  private List<BillModel> bills;
  /**
   * Shared by showDayTotals and getView, which both overwrite its time before reading it.
   */
  private Calendar calendar = Calendar.getInstance();

  public BillAdapter(){
    reload();
  }

  public void reload(){
    try {
      com.j256.ormlite.stmt.QueryBuilder q = DbHelper.getQueryBuilder(BillModel.class);
      // When the current account is null, only bills whose account is null match.
      com.j256.ormlite.stmt.Where where = q.where().between("time", startTime,
          endTime);
      AccountModel acct = AccountStore.getCurrentAccount();
      if (acct == null) {
        where.and().isNull("account");
      } else {
        where.and().eq("account", acct);
      }
      // Keeps only the newest ten. It does not call notifyDataSetChanged, and an exception leaves
      // the previous list, possibly null, in place.
      bills = q.orderBy("time", false).limit(10L).query();
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public void showDayTotals(TextView view,BillModel bill){
    try {
      calendar.setTimeInMillis(bill.time);
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);

      // Truncates to local midnight. Adding 86,399,999 ms, which is 24 hours minus 1 ms, gives the
      // day's last millisecond.
      calendar.set(year, month, day, 0, 0, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      long dayBeginTime = calendar.getTimeInMillis();
      long dayEndTime = dayBeginTime + 86399999;// 23:59:59.999
      com.j256.ormlite.stmt.QueryBuilder q = DbHelper.getQueryBuilder(BillModel.class);
      com.j256.ormlite.stmt.Where where;
      AccountModel acct = AccountStore.getCurrentAccount();
      if (acct == null) {
        where = q.where().isNull("account");
      } else {
        where = q.where().eq("account", acct);
      }
      // There is no limit here, so the totals include every bill of that day for the account,
      // loaded or not.
      List<BillModel> bills = where.and()
          .between("time", dayBeginTime, dayEndTime).query();
      float moneyIn = 0.0f;
      float moneyOut = 0.0f;
      for (int i1 = 0; i1 < bills.size(); i1++) {
        BillModel b = bills.get(i1);
        // Type 0 adds to expense; every other type adds to income.
        if (b.type == 0) {
          moneyOut += b.value;
        } else {
          moneyIn += b.value;
        }
      }
      view.setText("支出：" + MoneyFormatter.format(moneyOut) + "    收入：" + MoneyFormatter.format(moneyIn));
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public void refresh(){
    reload();
  }

  public void setMonth(int year,int month){
    // Works on the shared AppContext.calendar and leaves it set to the first of the following
    // month.
    Calendar cal = AppContext.calendar;
    cal.set(Calendar.YEAR,year);
    cal.set(Calendar.MONTH,month);
    cal.set(Calendar.DATE,1);
    cal.set(Calendar.HOUR_OF_DAY,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MILLISECOND,0);
    // startTime is midnight of day 1. endTime, below, is one millisecond before midnight of day 1
    // of the next month.
    startTime = cal.getTimeInMillis();
    // December rolls over to January of the next year. Otherwise only the month advances, since
    // setting YEAR to its own value changes nothing.
    if(cal.get(Calendar.MONTH)==Calendar.DECEMBER){
      cal.set(Calendar.YEAR,cal.get(Calendar.YEAR)+1);
      cal.set(Calendar.MONTH,0);
    }else{
      cal.set(Calendar.YEAR,cal.get(Calendar.YEAR));
      cal.set(Calendar.MONTH,cal.get(Calendar.MONTH)+1);
    }
    // DATE is still 1 and MILLISECOND still 0, so endTime is the next month's first midnight minus
    // 1 ms.
    cal.set(Calendar.HOUR_OF_DAY,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.SECOND,0);
    endTime = cal.getTimeInMillis() - 1;
  }

  public void loadMore(){
    try {
      com.j256.ormlite.stmt.QueryBuilder q = DbHelper.getQueryBuilder(BillModel.class);
      com.j256.ormlite.stmt.Where where;
      AccountModel acct = AccountStore.getCurrentAccount();
      if (acct == null) {
        where = q.where().isNull("account");
      } else {
        where = q.where().eq("account", acct);
      }
      // A null bills list throws inside the try and is only printed. The next page is fetched only
      // while fewer rows are loaded than exist.
      long total = where.and().between("time", startTime, endTime).countOf();
      if(bills.size() < total){
        q = DbHelper.getQueryBuilder(BillModel.class);
        where = q.where().between("time", startTime ,endTime);
        acct = AccountStore.getCurrentAccount();
        if (acct == null) {
          where.and().isNull("account");
        } else {
          where.and().eq("account", acct);
        }
        // Using the loaded count as the offset gives the next page; with 20 loaded, rows 21 to 30
        // are fetched.
        List<BillModel> loaded = q.orderBy("time", false).limit(10L).offset((long) bills.size()).query();
        bills.addAll(loaded);
        this.notifyDataSetChanged();
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public int getCount() {
    return bills==null? 0: bills.size();
  }

  @Override
  public Object getItem(int position) {
    return getBill(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids equal positions, so they are not stable across reloads.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are reused, which is why every field below is set in both branches.
    if(convertView==null){
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_adapter, null);
    }
    BillModel bill = getBill(position);
    convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
    TextView tvDay = (TextView)convertView.findViewById(R.id.day);
    TextView tvWeek = (TextView)convertView.findViewById(R.id.week);
    calendar.setTimeInMillis(bill.time);
    tvDay.setText(calendar.get(Calendar.MONTH)+1 + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
    tvWeek.setText(weekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
    // Headers, and the totals query behind them, appear only on the first row or when the day
    // changes from the row above.
    if(position > 0){
      if(isSameDay(getBill(position - 1).time,bill.time)){
        convertView.findViewById(R.id.top).setVisibility(View.GONE);
      }else{
        convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        showDayTotals((TextView)convertView.findViewById(R.id.billBanner),bill);
      }
    }else{
      convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
      showDayTotals((TextView)convertView.findViewById(R.id.billBanner),bill);
    }
    TextView value = (TextView)convertView.findViewById(R.id.value);
    ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
    if(bill.type==0){
      int res;
      if(usesDefaultIcon(bill)){
        // A default icon uses nameIndex+1, so nameIndex 0 gives "jz_1_click"; a custom icon uses
        // picIndex directly. The drawable must exist, or getIdentifier returns 0.
        res = parent.getContext().getResources().getIdentifier("jz_" + (bill.nameIndex + 1) + "_click", "drawable", parent.getContext().getPackageName());
      }else{
        res = parent.getContext().getResources().getIdentifier("jz_"+bill.picIndex + "_click", "drawable", parent.getContext().getPackageName());
      }
      Drawable d = parent.getResources().getDrawable(res);
      // mutate() lets this row's tint apply to its own drawable state and not to the other users
      // of the same resource.
      icon.setImageDrawable(tintDrawableByIndex(d.mutate(), position));
      value.setText("-" + bill.value);
      value.setTextColor(0xffff9ab7);
    }else{
      int res;
      if(usesDefaultIcon(bill)){
        // Income rows follow the same scheme with the "sr_" prefix.
        res = parent.getContext().getResources().getIdentifier("sr_" + (bill.nameIndex + 1) + "_click", "drawable", parent.getContext().getPackageName());
      }else{
        res = parent.getContext().getResources().getIdentifier("sr_"+bill.picIndex + "_click", "drawable", parent.getContext().getPackageName());
      }
      Drawable d = parent.getResources().getDrawable(res);
      icon.setImageDrawable(tintDrawableByIndex(d.mutate(), position));
      value.setText("+" + bill.value);
      value.setTextColor(0xff81e57f);
    }
    TextView type = (TextView)convertView.findViewById(R.id.type);
    if(usesDefaultIcon(bill)){
      type.setText(getTypeName(bill.type, bill.nameIndex));
    }else{
      type.setText(bill.name);
    }
    TextView extra = (TextView)convertView.findViewById(R.id.extra);
    if(!TextUtils.isEmpty(bill.extra)){
      extra.setText(bill.extra);
    }else{
      // Cleared explicitly so a recycled row does not show the previous bill's note.
      extra.setText("");
    }
    TextView tvLevel = (TextView)convertView.findViewById(R.id.tvLevel);
    if(!TextUtils.isEmpty(bill.payLevel)){
      // The fixed label plus payLevel is shown only when payLevel is non-empty; otherwise the
      // field is cleared for recycled rows.
      tvLevel.setText("\u5241\u624b\u6307\u6570:"+bill.payLevel);
    }else{
      tvLevel.setText("");
    }
    return convertView;
  }
}
