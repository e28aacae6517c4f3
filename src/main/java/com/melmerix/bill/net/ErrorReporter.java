/*
 * Copies the caller's type text, code and result into an ErrorModel, then on a ThreadUtils worker
 * builds an AVObject with those fields plus the app's package name and saves it in the background.
 */
package com.melmerix.bill.net;

import com.avos.avoscloud.AVObject;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ThreadUtils;

public class ErrorReporter {

    public static void reportError(String content,int code,String result){
        final ErrorModel model=new ErrorModel();
        model.code=code;
        model.result=result;
        model.type=content;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The stored class name comes from ErrorModel's simple name, so renaming that
                // class changes where records go.
                AVObject avObject=new AVObject(ErrorModel.class.getSimpleName());
                avObject.put("code",model.code);
                avObject.put("result",model.result);
                avObject.put("type",model.type);
                avObject.put("package_name", ScreenUtil.packageName);
                avObject.saveInBackground();
            }
        });


    }
}
