/*
 * Runs the live chat tab of the video details screen over a WebSocket. onCreateView opens the
 * socket and builds a RecyclerView whose row 0 is a header and whose other rows show the comments
 * list. SocketListener runs on the socket's thread, reshapes each text frame into a JSON object
 * and posts it to messageHandler. The handler parses it on the main thread and then appends a
 * comment, flashes a join notice, adds a like, or writes the viewer count into views of the
 * hosting VideoDetailsActivity. The fields comments, atBottom and connected are shared by the
 * handler, the scroll listener and the adapter, and sendLikeMessage writes to the socket that
 * onCreateView opened.
 */
package com.galdeza.theater.fragment.video_detail;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.CommentBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PhoneUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.CircularImage;
import com.galdeza.theater.view.gifts.GiftItem;
import com.galdeza.theater.view.gifts.GiftManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 互动页面的Fragment
 */
public class VideoLeftFragment extends Fragment {
    private String roomId;
    private View rootView;
    private RecyclerView commentList;
    private CommentAdapter commentAdapter;
    /**
     * Holds parsed comment messages in arrival order; adapter position p shows comments.get(p - 1)
     * because position 0 is the header, and the whole list object is handed to the activity after
     * each append.
     */
    public ArrayList<CommentBean> comments=new ArrayList<>();
    private LinearLayout enterLayout;
    private TextView enterText;
    private TextView msgText;
    /**
     * Reassigned for every join notice shown, so it refers only to the latest one.
     */
    public ValueAnimator enterAnimator;
    private int statusCode;
    private String  wssUrl;
    /**
     * Null until onCreateView runs, and stays null if createSocket throws.
     */
    public  WebSocket socketClient;
    /**
     * Set true on the main thread once the socket connects; the header row shows its join lines
     * only while this is true.
     */
    boolean  connected=false;
    /**
     * Maintained by the scroll listener; when false, a new comment does not auto-scroll and the
     * tv_msg notice appears instead.
     */
    boolean atBottom=true;
    /**
     * Stores both values under roomid and wssurl; onCreateView reads them back from the arguments,
     * which the framework keeps when it recreates the fragment.
     */
    public static VideoLeftFragment newInstance(String roomId, String wssUrl) {
        VideoLeftFragment fragment = new VideoLeftFragment();
        Bundle args = new Bundle();
        args.putString("roomid",roomId);
        args.putString("wssurl",wssUrl);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment, and the views are touched there rather than on the socket thread.
     * Each obj is the string produced by SocketListener.onTextMessage, and any parse or view error
     * in handleMessage is swallowed by the outer catch.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler=new Handler(){ //处理接收到的消息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String msgstr=msg.obj.toString();
            CommentBean commentBean;
            try {
                commentBean= JsonUtils.fromJson(msgstr,CommentBean.class);
                // Branches in order: 1004 is a chat comment, 1001 with msg 加入房间 a join notice,
                // 1055 a like flagged at top level or inside data, and 1001 with msg 人数更新 a
                // viewer-count update; any other message is ignored.
                if(commentBean.sys.cmd==1004){//评论消息

                    // Only comment messages are stored, so the list only grows; the adapter then
                    // redraws every row.
                    comments.add(commentBean);
                    ((VideoDetailsActivity)getActivity()).dispatchComments(comments);
                    commentAdapter.notifyDataSetChanged();
                    // Example with 5 comments: the item count is 6, so position 5, the newest
                    // comment, is scrolled to.
                    if(atBottom){
                        commentList.scrollToPosition(commentAdapter.getItemCount() - 1);
                    }
                    else {
                        LogUtils.log("----!isbottom");
                        // When the reader has scrolled up, the list stays put and tv_msg appears;
                        // tapping it jumps to the newest comment, and each new comment replaces
                        // the previous click listener with the same jump.
                        msgText.setVisibility(View.VISIBLE);
                        msgText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                commentList.scrollToPosition(commentAdapter.getItemCount() - 1);
                            }
                        });
                        // Used only as a timer: the int value is (int)(2 - 2f) for fraction f,
                        // which first drops below 1 once f passes 0.5, so tv_msg is hidden about
                        // 1250 ms after this animator starts.
                        ValueAnimator   animator2=  ValueAnimator.ofInt(2,0).setDuration(2500);
                        animator2.setInterpolator(new LinearInterpolator());
                        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int   value=(Integer) animation.getAnimatedValue();
                                if(value<1){
                                    msgText.setVisibility(View.GONE);
                                }
                            }
                        });
                        animator2.start();

                    }

                }else
                if(commentBean.sys.cmd==1001&&commentBean.sys.msg.equals("加入房间")){//加入房间逻辑
                    // Joins by the nickname 管理员 show no notice; any other joiner's name goes into
                    // the enter banner.
                    if(!commentBean.sys.nickName.equals("管理员"))
                    {
                        enterText.setText(commentBean.sys.nickName);
                        enterLayout.setVisibility(View.VISIBLE);
                        // Same timer shape as the comment notice: the banner hides about 1250 ms
                        // in, when the value first reaches 0.
                        enterAnimator=       ValueAnimator.ofInt(2,0).setDuration(2500);
                        enterAnimator.setInterpolator(new LinearInterpolator());
                        enterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int   value=(Integer) animation.getAnimatedValue();
                                if(value<1){
                                      enterLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                        enterAnimator.start();
                    }
                }else
                if(commentBean.sys.cmd==1055&&commentBean.sys.likeTheLive==1){
                    ((VideoDetailsActivity)getActivity()).likeView.addLike();
                } //处理正常直播点赞
                else
                if(commentBean.sys.cmd==1055&&commentBean.sys.data!=null&&commentBean.sys.data.likeTheLive==1){
                    ((VideoDetailsActivity)getActivity()).likeView.addLike();
                }
                else
                if(commentBean.sys.cmd==1001&&commentBean.sys.msg.equals("人数更新")){
                    // Each block of view updates has its own empty catch, so a missing view or
                    // field in one block does not stop the next; count is total_views from the
                    // message data.
                    try {
                        int  count=commentBean.sys.data.total_views;
                        VideoDetailsActivity videoDetailsActivity=(VideoDetailsActivity) getActivity();
                        // live_status 0 keeps the tab label as 评论; any other value shows the
                        // count, e.g. 37 gives 37人.
                        if(videoDetailsActivity.videoInfo.data.live_status==0){
                            videoDetailsActivity.commentTab.setText("评论");
                        }else{
                            videoDetailsActivity.commentTab.setText(count+"人");
                        }
                        videoDetailsActivity.playCountText1.setText(count+"");
                        videoDetailsActivity.playCountText2.setText(count+"");
                        videoDetailsActivity.playCountText3.setText(count+"");
                        videoDetailsActivity.viewerCountText1.setText(count+"");
                        videoDetailsActivity.viewerCountText2.setText(count+"");
                        videoDetailsActivity.viewerCountText3.setText(count+"");
                    }catch (Exception e){
                    }
                    try {
                        int count=commentBean.sys.data.total_views;
                        VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) getActivity();
                        // The fullscreen panel is only updated when it exists.
                        if (videoDetailsActivity.controlPanel.fullscreenPanel != null) {
                            videoDetailsActivity.controlPanel.fullscreenPanel.viewCountText.setText(count + "人观看");
                            videoDetailsActivity.controlPanel.fullscreenPanel.viewCountFullText.setText(count + "");
                        }
                    }catch (Exception  e){
                    }
                    // This last update sits outside the inner try blocks, so an error here ends
                    // handling through the outer catch.
                    int count=commentBean.sys.data.total_views;
                    ((VideoDetailsActivity)getActivity()).controlPanel.viewCountText.setText(count+"人观看");

                }

            } catch (Exception e) {
            }

        }
    };
    /**
     * Jumps to the last adapter position: the newest comment, or the header when comments is
     * empty.
     */
    public void scrollToBottom(){
    commentList.scrollToPosition(commentAdapter.getItemCount() - 1);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, roomId and wssUrl stay null.
        if (getArguments() != null) {
            roomId=getArguments().getString("roomid");
            wssUrl=getArguments().getString("wssurl");
        }
        // Inflated without a parent, so the layout's root element does not get layout params from
        // the container.
        rootView = inflater.inflate(R.layout.fragment_detail_left, null);
        msgText=(TextView)rootView.findViewById(R.id.tv_msg);
        enterLayout=(LinearLayout)rootView.findViewById(R.id.ll_person_enter);
        enterText=(TextView)rootView.findViewById(R.id.tv_person_enter);
        // The enter banner starts with the signed-in user's nickname, or the mobile number when
        // the nickname is empty; join messages overwrite it later.
        if(TextUtils.isEmpty(UserSession.getNickName())){
            enterText.setText(UserSession.getMobile());
        }
        else{
            enterText.setText(UserSession.getNickName());
        }
        // GiftManager is pointed at this view's gift container; showGift adds to it and onDestroy
        // releases it.
        GiftManager.init(getActivity());
        LinearLayout giftContainer = (LinearLayout) rootView.findViewById(R.id.ll_gift_container);
        GiftManager.setContainer(giftContainer);
        // Tapping the root area hides the soft keyboard through the hosting BaseActivity.
        rootView.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).hideKeyboard();
            }
        });
        try {
        // Opens one socket per view creation: 24 h timeout, then setFrameQueueSize(5) and setMissingCloseFrameAllowed(false), with
        // SocketListener as the callback. An IOException is only logged and leaves socketClient
        // null. The socket of a view made before is closed first.
        if (socketClient != null) {
            socketClient.disconnect();
        }
        // connectAsynchronously returns at once; the listener runs on the socket's thread and
        // posts its UI work to the main thread, where it only runs after this method has finished
        // and set the adapter below.
        WebSocketFactory factory= new WebSocketFactory();
        socketClient=factory.createSocket(wssUrl,24*60*60*1000).setFrameQueueSize(5).setMissingCloseFrameAllowed(false).addListener(new SocketListener()).connectAsynchronously();//与服务器建立连接
        } catch (IOException e) {
            LogUtils.log("error");
        }
         commentList=(RecyclerView)rootView.findViewById(R.id.rv);
         final  LinearLayoutManager   manager=new LinearLayoutManager(getActivity());
        commentList.setLayoutManager(manager);
        // Recomputes atBottom on every scroll event.
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int  lastVisible= ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                LogUtils.log(lastVisible+"---"+(comments.size()-3));
                // With 10 comments the threshold is 7: a last visible position of 7
                // (comments.get(6)) counts as scrolled up, while 8 or more, i.e. one of the last
                // three comments, counts as at the bottom.
                if(lastVisible<=comments.size()-3)
                {
                    atBottom=false;
                }
                else {
                   atBottom=true;
                }
            }
        });
        // The adapter reads the shared comments list directly, so each change to it is followed by
        // a notify call on the main thread.
        commentAdapter=new CommentAdapter();
        commentList.setAdapter(commentAdapter);

        return rootView;
    }
    /**
     * Receives callbacks from the WebSocket library on its own thread; only onTextMessage feeds
     * the handler, only onConnected sends anything, and the error and disconnect callbacks just
     * log.
     */
    class  SocketListener extends WebSocketAdapter{
        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            try {
                super.onTextMessage(websocket, text);
                LogUtils.log(text);
                String  result = text;
                //去掉前缀，把 [事件,数据] 转成 {事件:数据}
                for (int i = 0; i < result.length(); result = result.substring(1, result.length()), i++) {
                    // Example: 42["msg",{"a":1}] loses 4 and 2, then becomes {"msg",{"a":1}} and,
                    // once the first comma is turned into a colon, {"msg":{"a":1}}, an object
                    // keyed by the event name.
                    if(result.startsWith("[")){
                        result=("{"+result.substring(1,result.length()-1)+"}").replaceFirst(",",":");
                        break;
                    }
                }
                // The loop counts i up while result shrinks, so a frame with no [ stops after
                // about half its characters are dropped and that remainder is still posted, e.g. a
                // one-character frame is posted as an empty string.
                Message   msg = new Message();
                    msg.obj=result;
                    // The handler processes the posted strings on the main thread in the order
                    // they arrive.
                    messageHandler.sendMessage(msg);


            }catch (Exception  e){
                LogUtils.log(e.getMessage().trim());
            }
        }
        @Override
        public void onConnectError(WebSocket webSocket, WebSocketException exception) throws Exception {
            super.onConnectError(webSocket, exception);
            LogUtils.log("连接错误："+exception.getMessage());
        }
        @Override
        public void onDisconnected(WebSocket webSocket, WebSocketFrame clientCloseFrame, WebSocketFrame serverCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(webSocket, clientCloseFrame, serverCloseFrame, closedByServer);
            LogUtils.log("断开连接");
        }
        /**
         * After the handshake, flags the connection on the main thread so the header row redraws
         * with its join lines, then sends the join event for roomId from the socket thread.
         */
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            LogUtils.log("连接成功");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                connected=true;
                commentAdapter.notifyDataSetChanged();
                }
            });
            // Same name rule as the enter banner: mobile number when the nickname is empty.
            String nickname= TextUtils.isEmpty(UserSession.getNickName())?UserSession.getMobile():UserSession.getNickName();
            // The nickname and avatar URL are written as JSON strings, so a quote in them stays text.
            String  joinStr="42[\"join\",{\"cmd\":1001,\"appID\":3,\"user_type\":102,\"roomID\":"+roomId+",\"user_id\":\""+UserSession.getUserId()+"\",\"nickName\":"+JsonUtils.toJson(nickname)+",\"imgUrl\":"+JsonUtils.toJson(UserSession.getIconUrl())+"}]";
            // roomId is inserted without quotes, so it has to be numeric text for this payload to
            // be valid JSON.
            socketClient.sendText(joinStr);
        }
    }
    /**
     * Two view types: 2 for the header at position 0 and 1 for every comment row; all bound data
     * comes from the enclosing fragment's fields.
     */
    private class  CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        class  HeaderViewHolder extends RecyclerView.ViewHolder{
            private TextView lineText,successText,joinText;
            public HeaderViewHolder(View itemView) {
                super(itemView);
                lineText=(TextView)itemView.findViewById(R.id.tv_line);
                successText=(TextView)itemView.findViewById(R.id.tv_successs);
                joinText=(TextView)itemView.findViewById(R.id.tv_jiaru);
            }
        }
        class CommentViewHolder extends RecyclerView.ViewHolder{
             private   CircularImage  avatar;
             private   TextView nameText,msgText;
             private  View container;
            public CommentViewHolder(View itemView) {
                super(itemView);
                container=itemView.findViewById(R.id.ll_all);
                avatar=(CircularImage)itemView.findViewById(R.id.iv_cover);
                nameText=(TextView)itemView.findViewById(R.id.tv_name);
                msgText=(TextView)itemView.findViewById(R.id.tv_msg);
            }
        }

        /**
         * Inflated against the parent without attaching, so each row gets RecyclerView layout
         * params.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            switch (viewType){
                case 1:
                    view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comment,viewGroup,false);
                    return  new CommentViewHolder(view);
                case 2:
                    view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comment_header,viewGroup,false);
                    return new HeaderViewHolder(view);
            }
            return new CommentViewHolder(null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
             if(holder instanceof CommentViewHolder){
                 CommentViewHolder commentHolder=(CommentViewHolder)holder;
                 CommentBean   commentBean;
                 // Shifts by one for the header row, e.g. position 1 binds comments.get(0).
                 commentBean=comments.get(position-1);
                 if(commentBean.sys.cmd==1004){
                     // A null or empty image URL loads the bundled no_header picture, and a URL
                     // that fails to load falls back to the same picture.
                     if (commentBean.sys.imgUrl == null || TextUtils.isEmpty(commentBean.sys.imgUrl)) {
                         Glide.with(CommonUtils.getContext()).load(R.drawable.no_header).centerCrop().error(R.drawable.no_header).diskCacheStrategy(DiskCacheStrategy.ALL).into(commentHolder.avatar);
                     }
                     else {
                         Glide.with(CommonUtils.getContext()).load(commentBean.sys.imgUrl).centerCrop().error(R.drawable.no_header).diskCacheStrategy(DiskCacheStrategy.ALL).into(commentHolder.avatar);
                     }
                     // Names that pass the phone check keep their first 3 and last 4 characters,
                     // e.g. 12345678901 is shown as 123****8901.
                     if (PhoneUtils.isValidPhone(commentBean.sys.nickName)) {
                         commentHolder.nameText.setText(commentBean.sys.nickName.substring(0, 3) + "****" + commentBean.sys.nickName.substring(commentBean.sys.nickName.length() - 4, commentBean.sys.nickName.length()));
                     }
                     else {
                         commentHolder.nameText.setText(commentBean.sys.nickName);
                     }
                     // Comment rows show data.msgbody, while join rows below show msg itself.
                     commentHolder.msgText.setText(commentBean.sys.data.msgbody);

                 }else  if(commentBean.sys.cmd==1001&&commentBean.sys.msg.equals("加入房间")){
                     // Join rows reuse the comment layout with the same avatar and name-masking
                     // rules.
                     if(commentBean.sys.imgUrl==null||TextUtils.isEmpty(commentBean.sys.imgUrl)){
                         Glide.with(CommonUtils.getContext()).load(R.drawable.no_header).error(R.drawable.no_header).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(commentHolder.avatar);
                     } else{
                         Glide.with(CommonUtils.getContext()).load(commentBean.sys.imgUrl).centerCrop().error(R.drawable.no_header).diskCacheStrategy(DiskCacheStrategy.ALL).into(commentHolder.avatar);
                     }
                     if(PhoneUtils.isValidPhone(commentBean.sys.nickName)){
                         commentHolder.nameText.setText(commentBean.sys.nickName.substring(0,3)+"****"+  commentBean.sys.nickName.substring(commentBean.sys.nickName.length()-4,commentBean.sys.nickName.length()));
                     }else{
                         commentHolder.nameText.setText(commentBean.sys.nickName);
                     }
                     commentHolder.msgText.setText(commentBean.sys.msg);
                 }
             }
            else if(holder instanceof HeaderViewHolder){
                 // The header uses the same own-user name rule and stays collapsed until connected
                 // is true.
                 HeaderViewHolder headerViewHolder=(HeaderViewHolder)holder;
                 if(TextUtils.isEmpty(UserSession.getNickName())){
                     headerViewHolder.joinText.setText(UserSession.getMobile() + "  " + "加入聊天室");
                 }
                 else{
                     headerViewHolder.joinText.setText(UserSession.getNickName() + "  " + "加入聊天室");
                 }
                 if(connected){
                     headerViewHolder.successText.setVisibility(View.VISIBLE);
                     headerViewHolder.joinText.setVisibility(View.VISIBLE);
                 }
                 else{
                     headerViewHolder.successText.setVisibility(View.GONE);
                     headerViewHolder.joinText.setVisibility(View.GONE);
                 }

             }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, so an empty list still gives a count of 1.
            return comments.size()+1;
        }

        @Override
        public int getItemViewType(int position) {
            if(position==0) return  2;
            return  1;
        }
    }
    /**
     * Releases the gift container set in onCreateView and closes the socket; a null socket from a
     * failed createSocket is skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GiftManager.release();
        if (socketClient != null) {
            socketClient.disconnect();
        }

    }
    /**
     * Each call flips the stored isfirst preference (true becomes false, anything else becomes
     * true), and the gift is queued with GiftManager in both cases.
     */
    public void showGift(String sender,String giftImg,int count,String  giftName){
        if(PrefsStore.getBoolean("isfirst"))
        {
            PrefsStore.putBoolean("isfirst",false);
        }
        else
            PrefsStore.putBoolean("isfirst",true);
            GiftManager.addGift(new GiftItem(sender,giftImg,count,giftName));
    }
    /**
     * Sends a 1055 like event with likeTheLive set to 1 both at the top level and inside data; the
     * handler's like branches accept either form, so any copy reaching it adds one like.
     */
    public void  sendLikeMessage(){
        String nickname= TextUtils.isEmpty(UserSession.getNickName())?UserSession.getMobile():UserSession.getNickName();
        String  likeStr="42[\"msg\",{\"cmd\":1055,\"user_type\":101,\"data\":{\n" +
                "            \"likeTheLive\":1\n" +
                "        },\"msg\":\"自定义消息--用户喜欢该直播间\",\"nickName\":"+JsonUtils.toJson(nickname)+",\"likeTheLive\": 1 ,\"user_id\":\""+UserSession.getUserId()+"\"}]";
     LogUtils.log("str----"+likeStr);
        // Needs the socketClient created by onCreateView.
        socketClient.sendText(likeStr);

    }
}
