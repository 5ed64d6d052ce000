/*
 * Receives batches of SMS records from the sync layer, picks an operation from the tag of the
 * first record, and hands the whole batch to a background handler as a numbered message. The
 * handler runs on one HandlerThread held in static fields, so every instance shares it. It writes
 * the watch-side or phone-side SMS stores through SmsDB, rebroadcasts records through Pdu, and
 * posts progress intents. It also sends replies back through DefaultSyncManager under the "SMS2"
 * config. onStart must run before any handler work, since it creates pdu and datasHandler, which
 * the handler methods use.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.Transaction;
import cn.solvodor.indroidsync.contactsms.contacts.ContactTransaction;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;

public class Sms2Transaction extends Transaction{
	/**
	 * Created anew in every non-empty onStart; executeWatchInsert and executeWatchUpdate use it on
	 * the handler thread.
	 */
	private Pdu pdu;
	private SmsDB smsDB=new SmsDB();
	private ExecuteDatasHandler datasHandler;
    /**
     * Static, so one handler and one thread serve all instances; getExecuteDatasHandler rebuilds
     * both together.
     */
    private static ExecuteDatasHandler sHandler = null;
    private static HandlerThread thread = null;
    private String TAG="SMS2Transaction";
    private String tag="In Sms2Transaction";
    
	/**
	 * Only the tag of the first record selects the operation; the whole list goes to the handler.
	 * A null or empty list returns before pdu and datasHandler are set. For example, a batch
	 * tagged "sms_insert_tag" becomes message 103, which executeWatchInsert then processes.
	 * "send_new_sms", "watch_send_init_message" and any unknown tag post nothing.
	 */
	@Override
	public void onStart(ArrayList<Projo> projos) {
		super.onStart(projos);
		if(projos==null||projos.size()==0){
			return;
		}
		pdu=new Pdu(mContext);
		datasHandler= getExecuteDatasHandler();
		// If the first record has no tag value, toString throws NullPointerException, so every
		// batch must carry one there.
		String opt_tag=projos.get(0).get(SmsColumn2.tag).toString();
		if(opt_tag.equals("sms_save_power_changed_message")){
		   handlerSendMessage(100,projos);
		}else if(opt_tag.equals("sms_phone_have_send_changed_datas")){
			handlerSendMessage(113,projos);
		}else if(opt_tag.equals("sms_delete_tag")){
		    handlerSendMessage(105,projos);
		}else if(opt_tag.equals("sms_update_tag")){
			handlerSendMessage(104,projos);
		}else if(opt_tag.equals("sms_insert_tag")){
			handlerSendMessage(103,projos);
		}else if(opt_tag.equals("sms_insert_all_tag")){
			handlerSendMessage(106,projos);
		}else if(opt_tag.equals("response_phone")){
			handlerSendMessage(107,projos);
		}else if(opt_tag.equals("watch_delete_sms_action")){
			handlerSendMessage(108,projos);
		}else if(opt_tag.equals("sms_want_new_datas")){
			handlerSendMessage(109,projos);
		}else if(opt_tag.equals("send_new_sms")){
		    
		}else if(opt_tag.equals("send_read")){
		    handlerSendMessage(110,projos);
		}else if(opt_tag.equals("sms_want_sync_datas_message")){
			handlerSendMessage(112,projos);
		}else if(opt_tag.equals("update_response_tag")){
		    handlerSendMessage(111,projos);
		}else if(opt_tag.equals("watch_send_init_message")){
			
		}
	}
   
   /**
    * Puts the batch in a raw list as its only element so it fits putParcelableArrayList; the
    * handler takes it back out with get(0).
    */
   private void handlerSendMessage(int what,ArrayList<Projo> projos){
	   Message message=new Message();
	   message.what=what;
	   Bundle bundle=new Bundle();
	   // 原始类型列表，只在进程内通过Bundle传递
	   ArrayList list=new ArrayList();
	   list.add(projos);
	   bundle.putParcelableArrayList("list", list);
	   message.setData(bundle);
	   // Posts through datasHandler, so onStart must have run first; the handler thread also comes
	   // back through here to post message 5.
	   datasHandler.sendMessage(message);
   }
	
   /**
    * Starts the shared thread on first use or after it has died, and clears sHandler so that a new
    * handler binds to the new thread's looper; otherwise it returns the existing handler.
    */
   private synchronized ExecuteDatasHandler getExecuteDatasHandler(){
	   if(thread==null||!thread.isAlive()){
		   thread=new HandlerThread("datas_sms_thread");
		   thread.start();
		   sHandler=null;
	   }
	   if(sHandler==null){
		   sHandler=new ExecuteDatasHandler(thread.getLooper());
	   }
	   return sHandler;
   }

	/**
       * 根据传回的phone_id和watch_id，更新同步库中的对应关系
       * **/
      private void updateResponseIds(ArrayList<Projo> projos){
    	  
          // Records missing either id are skipped; for the rest, both values are parsed as ints
          // and stored as a phone-to-watch id pair in the sync store.
          for(Projo temp_projo:projos){
              Object phone_id_object=temp_projo.get("phone_id");
              Object watch_id_object=temp_projo.get("watch_id");
              if(phone_id_object!=null&&watch_id_object!=null){
                  int id=Integer.parseInt(temp_projo.get("phone_id").toString());
                  int watchid=Integer.parseInt(temp_projo.get("watch_id").toString());
                  smsDB.getSyncSmsDB().updateWatchId(id, watchid);
              }
          }
      }
      
      /**
       * Builds a one-record reply that carries only the given tag, allowing every SmsColumn2 key,
       * and sends it like any other SMS list.
       */
      private void sendTagReply(String opt_tag){
    	  ArrayList<Projo> temp_projos=new ArrayList<Projo>();
    	  
          DefaultProjo temp_p=new DefaultProjo(EnumSet.allOf(SmsColumn2.class),ProjoType.DATA);
          temp_p.put(SmsColumn2.tag, opt_tag);
          temp_projos.add(temp_p);
          sendSmsList(temp_projos);
      }
      
      
      /**
       * 把手机更新成功的短信的phone_id和watch_id写入到同步库中
       * **/
      private void executePhoneInsert(ArrayList<Projo> temp_insert){
          // Unlike updateResponseIds, no record is skipped here: each must hold a phone_id and a
          // watch_id, or parsing throws.
          for(Projo temp_p:temp_insert){
        	  int id=Integer.parseInt(temp_p.get(SmsColumn2.phone_id).toString());
              int watch_id=Integer.parseInt(temp_p.get(SmsColumn2.watch_id).toString());
              smsDB.getSyncSmsDB().updateWatchId(id, watch_id);
          }       
      }
      
     /**
      * 将手机传来的短信逐条广播给watch写入，返回的列表为空
      * **/
     private ArrayList<Projo> executeWatchInsert(ArrayList<Projo> projos){
         ArrayList<Projo> temp_list=new ArrayList<Projo>();
         int count=projos.size();
         // Each record is converted field by field and rebroadcast through pdu, followed by a
         // progress broadcast; for three records the progress pairs are (3,0), (3,1), (3,2) and
         // then (-1,-1).
         for(int i=0;i<count;i++){
        	Object temp_id=projos.get(i).get(SmsColumn2.phone_id);
            // Fields read through a null check still end in Integer.parseInt or Long.valueOf,
            // which throw on null. So id, errorcode, read, date, status and data_send must be
            // present, and only the String fields may be missing.
            int id=Integer.parseInt(temp_id==null?null:temp_id.toString());
             
            byte[][] pdus=(byte[][])(projos.get(i).get(SmsColumn2.pdu));
            
            Object  temp_errorcode=projos.get(i).get(SmsColumn2.errorcode);
            int errorCode=Integer.parseInt(temp_errorcode==null?null:temp_errorcode.toString());
            
            Object  temp_read=projos.get(i).get(SmsColumn2.read);
            int read=Integer.parseInt(temp_read==null?null:temp_read.toString());
            
            Object  temp_date=projos.get(i).get(SmsColumn2.date);
            long date=Long.valueOf(temp_date==null?null:temp_date.toString());
            
            Object  temp_address=projos.get(i).get(SmsColumn2.address);
            String address=temp_address==null?null:temp_address.toString();
            
            String body=projos.get(i).get(SmsColumn2.body).toString();
            
            int type=Integer.parseInt(projos.get(i).get(SmsColumn2.type).toString());
            
            int threadid=Integer.parseInt(projos.get(i).get(SmsColumn2.threadid).toString());
            
            Object  temp_subject=projos.get(i).get(SmsColumn2.subject);
            String subject=temp_subject==null?null:temp_subject.toString();
            
            Object  temp_status=projos.get(i).get(SmsColumn2.status);
            int status=Integer.parseInt((temp_status==null?null:temp_status.toString()));

            Object  temp_macaddress=projos.get(i).get(SmsColumn2.phone_mac_address);
            String macaddress=(temp_macaddress==null?null:temp_macaddress.toString());
            
            Object  temp_servicecenter=projos.get(i).get(SmsColumn2.service_center);
            String serviceCenter=(temp_servicecenter==null?null:temp_servicecenter.toString());
            
            Object  temp_datasend=projos.get(i).get(SmsColumn2.data_send);
            long data_send=Long.valueOf(temp_datasend==null?null:temp_datasend.toString());
            
            Object  temp_protocol=projos.get(i).get(SmsColumn2.protocol);
            String protocol=(temp_protocol==null?null:temp_protocol.toString());
            
            int send=Integer.parseInt(projos.get(i).get(SmsColumn2.send).toString());
            
            Object  temp_replypath=projos.get(i).get(SmsColumn2.reply_path_present);
            String reply_path_present=(temp_replypath==null?null:temp_replypath.toString());

            pdu.sendBroadcast(id, pdus, errorCode, read, date, address, body, type, 
            		threadid, subject, status, macaddress, serviceCenter, data_send, 
            		protocol, send, reply_path_present);
           
            changesShowToSms(count, i,"insert_watch_tag");
         }
         
         // Sent once after the loop, even when the batch is empty, with -1 or null in every
         // argument.
         pdu.sendBroadcast(-1, null, -1, -1, -1, null, null, -1, -1, null, -1, null, 
        		 null, -1, null, -1, null);
         changesShowToSms(-1,-1,"");
         // Nothing is ever added to temp_list, so the message 5 posted with it sends nothing.
         return temp_list;
     }
     
     /**
      * 按watch_id删除watch上的短信，不必发消息
      * **/
     private void executeWatchDelete(ArrayList<Projo> temp){
         // Deletes only from the watch store, by watch_id; nothing is sent back, and progress ends
         // with the (-1,-1) broadcast.
         int count=temp.size();
         for(int j=0;j<count;j++){
        	 int id=Integer.parseInt(temp.get(j).get(SmsColumn2.watch_id).toString());
             smsDB.getWatchSmsDB(mContext).deleteOneSmsById(id);
             changesShowToSms(count, j,"delete_watch_tag");
         }
         changesShowToSms(-1,-1,"");
     }
     
     /**
      * 更新watch上短信的已读状态、错误码和类型，
      * 其他不更新,至于短信的内容，日期，不变。返回的列表为空
      * **/
     private ArrayList<Projo> executeWatchUpdate(ArrayList<Projo> temp){
         ArrayList<Projo> temp_list=new ArrayList<Projo>();
         int count=temp.size();
         for(int i=0;i<count;i++){
            
        	 Object  temp_id=temp.get(i).get(SmsColumn2.phone_id);
        	 int id=Integer.parseInt(temp_id==null?null:temp_id.toString());
             
             byte[][] pdus=(byte[][])(temp.get(i).get(SmsColumn2.pdu));
             
             Object  temp_errorcode=temp.get(i).get(SmsColumn2.errorcode);
             int errorCode=Integer.parseInt(temp_errorcode==null?null:temp_errorcode.toString());
             
             Object  temp_read=temp.get(i).get(SmsColumn2.read);
             int read=Integer.parseInt(temp_read==null?null:temp_read.toString());
             
             Object  temp_date=temp.get(i).get(SmsColumn2.date);
             long date=Long.valueOf(temp_date==null?null:temp_date.toString());
             
             Object  temp_address=temp.get(i).get(SmsColumn2.address);
             String address=temp_address==null?null:temp_address.toString();
             
             String body=temp.get(i).get(SmsColumn2.body).toString();
             
             int type=Integer.parseInt(temp.get(i).get(SmsColumn2.type).toString());
             
             int threadid=Integer.parseInt(temp.get(i).get(SmsColumn2.threadid).toString());
             
             Object  temp_subject=temp.get(i).get(SmsColumn2.subject);
             String subject=temp_subject==null?null:temp_subject.toString();
             
             Object  temp_status=temp.get(i).get(SmsColumn2.status);
             int status=Integer.parseInt((temp_status==null?null:temp_status.toString()));

             Object  temp_macaddress=temp.get(i).get(SmsColumn2.phone_mac_address);
             String macaddress=(temp_macaddress==null?null:temp_macaddress.toString());
             
             Object  temp_servicecenter=temp.get(i).get(SmsColumn2.service_center);
             String serviceCenter=(temp_servicecenter==null?null:temp_servicecenter.toString());
             
             Object  temp_datasend=temp.get(i).get(SmsColumn2.data_send);
             long data_send=Long.valueOf(temp_datasend==null?null:temp_datasend.toString());
             
             Object  temp_protocol=temp.get(i).get(SmsColumn2.protocol);
             String protocol=(temp_protocol==null?null:temp_protocol.toString());
             
             int send=Integer.parseInt(temp.get(i).get(SmsColumn2.send).toString());
             
             Object  temp_replypath=temp.get(i).get(SmsColumn2.reply_path_present);
             String reply_path_present=(temp_replypath==null?null:temp_replypath.toString());

             int watch_id=Integer.parseInt(temp.get(i).get(SmsColumn2.watch_id).toString());
             changesShowToSms(count, i,"update_watch_tag");
             // Only read, errorcode and type change, keyed by watch_id; each record's progress
             // broadcast goes out before its write.
             smsDB.getWatchSmsDB(mContext).updateWatchSmsDB(watch_id, read, errorCode,type);
         }
         // Unlike insert, pdu receives no call per record here, only this closing one.
         pdu.sendBroadcast(-1, null, -1, -1, -1, null, null, -1, -1, null, -1, null, 
        		 null, -1, null, -1, null);
         
         changesShowToSms(-1,-1,"");
         return temp_list;
     }
     
     /**
      * 根据watch_id在同步库中查找phone_id，删除手机上对应的短信
      * **/
     private void executePhoneDelete(ArrayList<Projo> temp){
         // Maps each watch id back to a phone id through the sync store and deletes that SMS from
         // the phone's own store.
         for(Projo temp_p:temp){
             int id=Integer.parseInt(temp_p.get(SmsColumn2.watch_id).toString());
             Cursor result=smsDB.getSyncSmsDB().queryOneSmsPhoneIdByWatchId(id);
             if(result.getCount()==0){
                 //若在同步库未查找到对应的phone_id,则将不能删除自己的短信，因为没有对应哪条短信
                 result.close();
                 continue;
             }
             
             result.moveToFirst();
             int phone_id=result.getInt(result.getColumnIndex("phone_id"));
             smsDB.getLocalSmsDB(mContext).deleteOneSmsById(phone_id);
             // The cursor is closed on both paths, including the early continue above.
             result.close();
         }
     }
     
     /**
      * Runs on the shared HandlerThread, so all store writes and broadcasts for every batch happen
      * one at a time, in posting order.
      */
     private class ExecuteDatasHandler extends Handler{
         public ExecuteDatasHandler(Looper looper){
             super(looper);
         }

         @Override
         public void handleMessage(Message msg) {
             super.handleMessage(msg);
             Bundle bundle=msg.getData();
             // Every message reaching here comes from handlerSendMessage, which always stores the
             // batch as element 0 of "list".
             ArrayList<Projo> temp_projos=(ArrayList<Projo>) bundle.getParcelableArrayList("list").get(0);
             switch(msg.what){
                case 100:
                    // Cases 100, 113, 109 and 112 only relay the request as a broadcast; they do
                    // not read the records.
                    mContext.sendBroadcast(new Intent("sms_save_power_changed_message_action"));
                    break;
                    
                case 113:
                    mContext.sendBroadcast(new Intent("sms_phone_have_send_changed_datas_action"));
                    break;
                    
                case 103:
                    
                    // Insert results return as message 5 on the same queue, so they run after
                    // anything already queued.
                    handlerSendMessage(5,executeWatchInsert(temp_projos));
                    break;
                    
                case 105:
                    
                    executeWatchDelete(temp_projos);
                    break;
                    
                case 106:
                    // Clears the watch store first, so a full insert replaces its contents instead
                    // of adding to them.
                    smsDB.getWatchSmsDB(mContext).deleteAll();
                    handlerSendMessage(5,executeWatchInsert(temp_projos));
                    break;
                    
                case 104:
                    handlerSendMessage(5,executeWatchUpdate(temp_projos));
                    break;
                    
                // Empty lists are dropped, so the empty results from insert and update send
                // nothing.
                case 5:
                    if(temp_projos.size()!=0)
                    sendSmsList(temp_projos);
                    break;
                    
                case 107:
                	executePhoneInsert(temp_projos);
                    break;
                    
                case 108:
                	executePhoneDelete(temp_projos);
                    break;
                    
                case 109:
                	mContext.sendBroadcast(new Intent("sms_want_datas_action"));
                    break;
                    
                // Compares the address in the first record with the locally stored one. A match
                // replies sms_same_PHONE_tag; otherwise it replies sms_difff_phone_tag and then
                // stores the new address. A null or empty stored address always counts as
                // different.
                case 102:

                    String phone_address=temp_projos.get(0).get(SmsColumn2.address).toString();
                    String common_phone_address=ContactTransaction.getLocalPhoneAddress(mContext);
                    
                    if(common_phone_address!=null&&common_phone_address.equals("")==false&&common_phone_address.equals(phone_address)){
                    	//与上次的相符
                        sendTagReply("sms_same_PHONE_tag");
                    }else{
                        sendTagReply("sms_difff_phone_tag");
                        ContactTransaction.setLocalPhoneAddress(phone_address, mContext);;
                    }
                    break;
                    
               case 110:
                	// Marks messages as read in the phone's own store, using the address of the
                	// first record only.
                	String address = temp_projos.get(0)
							.get("address").toString();
                	smsDB.getLocalSmsDB(mContext).updateRead(address);
                    break;
                    
                case 112:
                    
                    mContext.sendBroadcast(new Intent("sms_sync_action"));
                    break;
                    
                case 111:
                    
                    updateResponseIds(temp_projos);
                    break;
                    
                default:
                    break;
             }
         }
     }
     
     /**
      * Broadcasts progress as a total and a current index with a tag; callers close each run with
      * (-1,-1,"").
      */
     private void changesShowToSms(int totlesize,int now_count,String opt_tag){
                 
    	Log.e(TAG, "in changesShowToSms ................");
        Intent intent=new Intent("sms_show_processbar_action");
        intent.putExtra("totle_size", totlesize);
        intent.putExtra("now_size", now_count);
        intent.putExtra("tag", opt_tag);
        mContext.sendBroadcast(intent);
     }
     
     /**
      * Public path for both tag replies and results; each list goes to the sync manager as one
      * request under the "SMS2" config.
      */
     public void sendSmsList(ArrayList<Projo> projos){
        DefaultSyncManager.getDefault().request(new Config("SMS2"), projos);
    }
}
