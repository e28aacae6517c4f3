/*
 * Creates a new forum section from a required name, an optional description and an optional cover
 * image. The cover is picked with the system content picker, cropped, saved locally and previewed.
 * Its local path is kept in imagePath until submit. Submitting runs on a worker thread, uploads
 * the cover first when one was chosen, then saves the section and closes the screen on success.
 */
package com.melmerix.forum.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CreateForumActivity extends BaseSwipeBackActivity implements View.OnClickListener{
	private EditText nameInput;
	private EditText descInput;
	private TextView askView;
	private ImageView backButton;
	private LinearLayout imageLayout;
	private ImageView iconView;
	private void initViews(){
		nameInput=(EditText)findViewById(R.id.etName);
		descInput=(EditText)findViewById(R.id.etDes);
		askView=(TextView)findViewById(R.id.tvAsk);
		backButton=(ImageView)findViewById(R.id.imgBack);
		imageLayout=(LinearLayout)findViewById(R.id.imgLayout);
		iconView=(ImageView)findViewById(R.id.icon);
		// White background normally, light grey when pressed.
		imageLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
	}
	private void setListeners(){
		askView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		imageLayout.setOnClickListener(this);
	
	}
	
	//选择图片后进行裁剪，并显示裁剪后的图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picker results arrive as code 3 on KitKat and later or 0 before it; both go to cropping.
		// Code 2 is handled as the crop result.
		switch (requestCode) {
		case 0:
		case 3:
			// A cancelled pick does nothing, so any previous cover stays.
			if(resultCode==RESULT_CANCELED){
				
			}else{
				Uri uri=data.getData();
				ImageHelper.cropImage(this, uri);
			}
			break;
		case 2://对图片裁剪触发
			if(resultCode==RESULT_OK){
				Bitmap bitmap=null;
				try {
					// The cropped image is read back from ImageHelper.cropUri; a failure aborts
					// with the error message and leaves the old cover unchanged.
					bitmap=MediaStore.Images.Media.getBitmap(getContentResolver(), ImageHelper.cropUri);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show(""+e.getMessage());
					return;
				}
				imagePath=ImageHelper.saveBitmap(bitmap);//拿到的图片存到本地，并返回其路径保存
				// A null path means the bitmap could not be saved locally, so no cover is set.
				if(imagePath==null){
					ToastUtil.show("");
					return;
				}
				// The local path is given a file URI prefix so ImageLoader can display it.
				ImageLoader.getInstance().displayImage("file:///" + imagePath,iconView, ImageDisplayOptions.defaultAvatarOptions());//将选择的图片显示在上方的imageView中
			}
			break;
		default:
			break;
		}
	}
	private String imagePath;
	@Override
	public void onClick(View v) {
		if(v==askView){//新建板块处理，它不能为空
			if(TextUtils.isEmpty(nameInput.getText())){
				ToastUtil.show("");
			}else{
				showLoading("正在创建板块");
				// uploadFile returns the URL directly, so the upload and save are run off the main
				// thread.
				ThreadUtils.execute(new Runnable() {
					@Override
					public void run() {
						String url=imagePath==null?null:CloudRepository.uploadFile(imagePath);//没选封面时不上传
						ForumModel forumModel = new ForumModel();//新建一个板块的Model
						forumModel.description = descInput.getText().toString();
						forumModel.name = nameInput.getText().toString();
						forumModel.iconUrl = url;
						forumModel.type = 18;
						forumModel.weight = 100;
						// Both outcomes dismiss the loading dialog; only success closes the
						// screen.
						CloudRepository.saveForums(new SaveCallback() {
							
							@Override
							public void done(AVException e) {
								if(e==null){
									ToastUtil.show("");
									dismissLoading();
									finish();
								}else{
									dismissLoading();ToastUtil.show(""+e.getMessage());
								}
							}
						}, forumModel);//执行保存Model任务
					}
				});
			}
		}else if(v==backButton){
			finish();
		}else if(v==imageLayout){//选择封面图片处理
			 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			 intent.addCategory(Intent.CATEGORY_OPENABLE);
			 intent.setType("image/jpeg");
			 // Either request code leads to the same handling in onActivityResult.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			        startActivityForResult(intent, 3);
			    } else {
			        startActivityForResult(intent, 0);
			    }
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_forum);
		initViews();
		setListeners();
	}
}
