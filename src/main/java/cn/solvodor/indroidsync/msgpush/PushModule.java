/*
 * Sync module registered under the name "Push", the name PushManager uses to find it; on creation
 * it keeps the given Context.
 */
package cn.solvodor.indroidsync.msgpush;

import android.content.Context;

import cn.solvodor.indroidsync.Module;

public class PushModule extends Module {

    final static String PUSH = "Push";
    private Context mContext = null;
    
    public PushModule() {
        super(PUSH);
    }

    @Override
    protected void onCreate(Context context) {
        mContext = context;
    }

}
