/*
 * Runs a chat screen: typed text is added to an in-memory message list shown by a RecyclerView,
 * then sent on a background thread to a chat client. The first reply choice parsed from the JSON
 * answer is added as a received message on the UI thread. The same messageList instance backs the
 * adapter and is saved to SharedPreferences as JSON on every stop. Before each chat request, a
 * daily counter and a per-activity counter decide whether to open the paywall or show an
 * interstitial ad, unless the launching intent marked the user as a purchaser. The send button and
 * input stay disabled while a request runs.
 */
package com.selrirex.browserdownloader.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.ads.CLCounter;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.chatgpt.ChatOpenAI;
import com.selrirex.browserdownloader.chatgpt.DateUtils;
import com.selrirex.browserdownloader.chatgpt.OpenAICompletion;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChatActivity extends BaseActivity {

    /**
     * Plain holder for one chat line, and the shape Gson writes to and reads from the saved
     * history; messageType is compared against MESSAGE_SENT and MESSAGE_RECEIVED.
     */
    public class BaseMessage {
        protected int messageType;
        protected String message;
        protected long createdAt;
        protected String nickName;

        /**
         * A fresh message has type 0, which equals MESSAGE_SENT, so it shows on the sender side
         * until its type is set.
         */
        public BaseMessage() {
            messageType = 0;
            message = "";
            createdAt = 0;
            nickName = "nickName";
        }

        public int getMessageType() {
            return messageType;
        }

        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }
    }

    /**
     * Every message the activity creates or loads from history is a UserMessage, which lets the
     * adapter cast list items to this type.
     */
    public class UserMessage extends BaseMessage {
        public UserMessage() {
            super();
        }
    }

    /**
     * Message kinds stored in each message, distinct from the adapter's view type codes 1 and 2.
     */
    protected static final int MESSAGE_SENT = 0;
    protected static final int MESSAGE_RECEIVED = 1;


    /**
     * Chooses a sent or received row layout from each message's type and fills it, reading
     * straight from the activity's live message list.
     */
    public class MessageListAdapter extends RecyclerView.Adapter {
        private static final int VIEW_TYPE_MESSAGE_SENT = 1;
        private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

        private Context mContext;
        private List<BaseMessage> mMessageList;

        public MessageListAdapter(Context context, List<BaseMessage> messageList) {
            mContext = context;
            mMessageList = messageList;
        }

        @Override
        public int getItemCount() {
            return mMessageList.size();
        }

        // Determines the appropriate ViewType according to the sender of the message.
        @Override
        public int getItemViewType(int position) {
            // The cast depends on the list holding only UserMessage objects, which sendMessage,
            // publishResponse and loadHistory all add.
            UserMessage message = (UserMessage) mMessageList.get(position);

            // Any type other than MESSAGE_SENT, including MESSAGE_RECEIVED, gets the received
            // layout.
            if (message.getMessageType() == MESSAGE_SENT) {
                // If the current user is the sender of the message
                return VIEW_TYPE_MESSAGE_SENT;
            } else {
                // If some other user sent the message
                return VIEW_TYPE_MESSAGE_RECEIVED;
            }
        }

        // Inflates the appropriate layout according to the ViewType.
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (viewType == VIEW_TYPE_MESSAGE_SENT) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_me, parent, false); //right
                return new SentMessageHolder(view);
            } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_other, parent, false);
                return new ReceivedMessageHolder(view);
            }
            // Only the two view types returned by getItemViewType reach this method.
            return null;
        }

        // Passes the message object to a ViewHolder so that the contents can be bound to UI.
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserMessage message = (UserMessage) mMessageList.get(position);

            // Uses the holder's own view type, the same one onCreateViewHolder used to pick the
            // holder class, so each cast below matches.
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_MESSAGE_SENT:
                    ((SentMessageHolder) holder).bind(message);
                    break;
                case VIEW_TYPE_MESSAGE_RECEIVED:
                    ((ReceivedMessageHolder) holder).bind(message);
            }
        }

        /**
         * Row on the user's side: message text, a time-of-day label and a date label, both from
         * the same createdAt value.
         */
        private class SentMessageHolder extends RecyclerView.ViewHolder {
            TextView messageText, timeText, text_gchat_date_me;

            SentMessageHolder(View itemView) {
                super(itemView);
                messageText = itemView.findViewById(R.id.text_gchat_message_me);
                timeText = itemView.findViewById(R.id.text_gchat_timestamp_me);
                text_gchat_date_me = itemView.findViewById(R.id.text_gchat_date_me);
            }

            void bind(UserMessage message) {
                messageText.setText(message.getMessage());

                // Format the stored timestamp into a readable String using method.
                timeText.setText(DateUtils.formatDateTime(message.getCreatedAt()));
                text_gchat_date_me.setText(DateUtils.formatDate(message.getCreatedAt()));
            }
        }

        /**
         * Row on the other side, which also shows the sender's nickname.
         */
        private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
            TextView messageText, timeText, nameText, text_gchat_date_other;
            ImageView profileImage;

            ReceivedMessageHolder(View itemView) {
                super(itemView);
                messageText = itemView.findViewById(R.id.text_gchat_message_other);
                timeText = itemView.findViewById(R.id.text_gchat_timestamp_other);
                nameText = itemView.findViewById(R.id.text_gchat_user_other);
                profileImage = itemView.findViewById(R.id.image_gchat_profile_other);
                text_gchat_date_other = itemView.findViewById(R.id.text_gchat_date_other);
            }

            void bind(UserMessage message) {
                messageText.setText(message.getMessage());

                // Format the stored timestamp into a readable String using method.
                timeText.setText(DateUtils.formatDateTime(message.getCreatedAt()));
                text_gchat_date_other.setText(DateUtils.formatDate(message.getCreatedAt()));

                nameText.setText(message.getNickName());
            }
        }
    }

    /**
     * Maps one choice's message object in a chat reply, whose content field holds the reply text.
     */
    class ChatAPITextItem {
        public String role;
        public String content;
    }

    /**
     * One entry of a chat reply's choices array; only the first entry is read.
     */
    class ChatAPIMessageItem {
        public int index;
        public ChatAPITextItem message;
        public String finish_reason;
    }

    /**
     * Top level of a chat reply as parsed by parseChatResponse; choices is null when the JSON has
     * no choices field.
     */
    class ChatAPIResponse {
        public long created = 0;
        public ArrayList<ChatAPIMessageItem> choices;
    }


    /**
     * One choice of a plain completion reply, whose text field is read directly.
     */
    class APITextItem {
        public String text;
    }

    /**
     * Top level of a completion reply as parsed by parseResponse.
     */
    class APIResponse {
        public long created = 0;
        public ArrayList<APITextItem> choices;
    }

    protected RecyclerView mMessageRecycler;
    protected MessageListAdapter mMessageAdapter;
    /**
     * runSendMessage compares this with GPT_MODEL to choose between the chat request path and the
     * completion request path; at this starting value the chat path is taken.
     */
    protected String currentModel = "gpt-3.5-turbo";
    protected final String GPT_MODEL = "gpt-3.5-turbo";
    /**
     * The adapter holds this same list object, so every add or clear must be followed by an
     * adapter notification.
     */
    protected ArrayList<BaseMessage> messageList = new ArrayList<BaseMessage>();
    protected ChatOpenAI chatOpenAI = null;
    private CircularProgressBar circularProgressBar;
    private ADSUnit interADMOB = null;
    /**
     * Both limits are overwritten from remote config in onResume; these values hold only until
     * then.
     */
    private int maxMessagesBeforeAd = 3;
    private int maxMessagesPerDay = 10;
    /**
     * Counts chat sends since the last interstitial; it lives only as long as this activity
     * instance.
     */
    private int currentMessageCount = 0;
    /**
     * Set once from the launching intent; when true, the daily limit, the paywall and the ads are
     * skipped.
     */
    private boolean isAlreadyPurchased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // Initialize CircularProgressBar
        circularProgressBar = findViewById(R.id.circularProgressBar);
        circularProgressBar.setIndeterminateMode(true); // Set indeterminate mode
        circularProgressBar.setVisibility(View.GONE);

        // get a handle to the RecyclerView
        mMessageRecycler = findViewById(R.id.recycler_gchat);
        // create an adapter to bind the items with the view
        mMessageAdapter = new MessageListAdapter(this, messageList);
        // set the adapter for the recycler view
        mMessageRecycler.setLayoutManager(new LinearLayoutManager(this));
        mMessageRecycler.setAdapter(mMessageAdapter);
        // Runs after the adapter and layout manager are set, because loadHistory notifies the
        // adapter and scrolls the list.
        loadHistory();


        Button sendButton = findViewById(R.id.button_gchat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        String chatK = RemoteConfigUnit.getChatK(this);

        // The chat client is built from a key read from remote config, and each send goes through
        // this one instance.
        chatOpenAI = new ChatOpenAI(chatK);

        // Prepares the daily counter before runSendGPTMessage increments and checks it.
        CLCounter.init(this);

        Intent i = getIntent();
        if(i.hasExtra("isAlreadyPurchased")) {
            isAlreadyPurchased = i.getBooleanExtra("isAlreadyPurchased", false);
        }

    }

    /**
     * Creates the AdMob unit once per activity and reloads it on each resume; an error while
     * loading is only logged.
     */
    protected void initInterAd() {
        if(interADMOB==null) {
            interADMOB = new ADSUnit(this, ADSUnit.ADTYPE_ADMOB, null);
        }
        try {
            interADMOB.initAd();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing for purchasers or before initInterAd has created the unit; a display error is
     * only logged.
     */
    protected void showInterAd()
    {
        if(isAlreadyPurchased) {
            return;
        }
        try {
            if (interADMOB != null) {
                interADMOB.showInterstitial();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void showPaywall() {
        Intent intent = new Intent(this, PurchaseNewActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The remote values are longs cast to int, so a change in remote config takes effect the
        // next time the screen resumes.
        maxMessagesBeforeAd = (int)RemoteConfigUnit.getChatMesBeforeAd(this);
        maxMessagesPerDay = (int)RemoteConfigUnit.getChatMesPerDay(this);
        initInterAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // History is written on every stop and read back once, in onCreate.
        saveHistory();
    }

    protected void saveHistory() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        // Save the list of records to SharedPreferences
        Gson gson = new Gson();
        // Serializes the whole list, so the saved entry is replaced each time rather than appended
        // to.
        String json = gson.toJson(messageList);
        editor.putString("chat_history", json);
        editor.apply();
    }

    protected void loadHistory() {
        try {
            // Clearing first leaves the list holding only the saved history.
            messageList.clear();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Retrieve the list of records from SharedPreferences
            Gson gson = new Gson();
            // On first run the key is absent, so Gson returns null and addAll throws; the catch
            // then leaves the list empty.
            String json = preferences.getString("chat_history", null);
            Type type = new TypeToken<ArrayList<UserMessage>>() {
            }.getType();
            // The history is read back as UserMessage objects, which keeps the adapter's casts
            // valid.
            messageList.addAll((Collection<? extends BaseMessage>) gson.fromJson(json, type));
            mMessageAdapter.notifyDataSetChanged();
            mMessageRecycler.scrollToPosition(messageList.size() - 1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void sendMessage() {
        // Whitespace-only text is not empty, so it passes this check and is sent.
        String messageString = ((TextView) findViewById(R.id.edit_gchat_message)).getText().toString();
        // check if the message is not-empty
        if (TextUtils.isEmpty(messageString)) {
            return;
        }
        // create a message object
        UserMessage message = new UserMessage();
        message.setMessage(messageString);
        message.setMessageType(MESSAGE_SENT);
        message.setNickName("I am");
        message.setCreatedAt(System.currentTimeMillis());

        // 1. add this message to our list
        messageList.add(message);
        // 2. notify the adapter of the newly inserted item
        mMessageAdapter.notifyItemInserted(messageList.size() - 1);


        // The input field is cleared inside runSendMessage, after its text has already been copied
        // here.
        runSendMessage(messageString);
    }


    /**
     * Locks both the button and the text field while a request runs, so no second send can start
     * until a reply, error or refusal re-enables them.
     */
    protected void enableUI(boolean isEnable) {
        Button sendButton = findViewById(R.id.button_gchat_send);
        TextView messageTextView = findViewById(R.id.edit_gchat_message);
        sendButton.setEnabled(isEnable);
        messageTextView.setEnabled(isEnable);
        // Enable and disable UI elements as needed
        if (isEnable) {
            circularProgressBar.setVisibility(View.GONE);
        } else {
            circularProgressBar.setVisibility(View.VISIBLE);
        }
    }


    protected void publishResponse(String respones) {

        // Trims on the calling thread; the list change below must happen on the UI thread because
        // the adapter reads the same list.
        String finalText = respones.trim();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserMessage message = new UserMessage();
                message.setMessage(finalText);
                message.setMessageType(MESSAGE_RECEIVED);
                message.setNickName("ChatGPT");
                message.setCreatedAt(System.currentTimeMillis());
                // add this message to our list
                messageList.add(message);
                // notify the adapter of the newly inserted item
                mMessageAdapter.notifyItemInserted(messageList.size() - 1);
                mMessageRecycler.scrollToPosition(messageList.size() - 1);
            }
        });
    }


    protected void runSendGPTMessage(final String messageString) {

        // The context length comes from remote config and is passed as an int to the chat client
        // on each send.
        long contextLength = RemoteConfigUnit.getChatContextLength(this);

        if(!isAlreadyPurchased) {
            // The counter is raised before the check, so the send that reaches maxMessagesPerDay
            // is itself counted and then refused. The paywall opens, no request is made and the
            // input is enabled again.
            CLCounter.inc(this, maxMessagesPerDay);
            if (CLCounter.isCountReached(this, maxMessagesPerDay)) {
                enableUI(true);
                showPaywall();
                return;
            }
            // With maxMessagesBeforeAd at 3, the counts 0 and 1 pass this check; the third send
            // finds 2, resets the count to 0 and shows the ad, and the increment below then leaves
            // it at 1.
            if (currentMessageCount >= maxMessagesBeforeAd - 1) {
                currentMessageCount = 0;
                showInterAd();
            }
        }
        // Purchasers are counted as well, but showInterAd returns early for them.
        currentMessageCount++;
        // Disable UI elements when starting background task
        enableUI(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread because the request blocks until the answer arrives.
                    String responese = chatOpenAI.sendMessage(messageString, (int) contextLength);
                    // Parsing also runs on this worker thread; the UI changes inside it are posted
                    // to the UI thread.
                    parseChatResponse(responese);
                }
                catch (Exception ex)
                {
                    // Any exception from the request or from parsing lands here, so this same
                    // toast appears for every failure, and the input is enabled again.
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(ChatActivity.this, "Incorrect context length", Toast.LENGTH_SHORT).show();

                            enableUI(true);
                        }
                    });
                }
            }
        }).start();

    }


    protected void parseResponse(String jsonString) {

        Gson gson = new GsonBuilder()
                .create();

        APIResponse response = gson.fromJson(jsonString, APIResponse.class);
        String respones = "";
        // With no choices, nothing is added to the list, but the input is still re-enabled below.
        if (response.choices != null && response.choices.size() > 0) {
            APITextItem textItem = response.choices.get(0);
            respones = textItem.text;
            publishResponse(respones);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableUI(true);
            }
        });


    }

    /**
     * Reads choices[0].message.content from a chat reply, shows it as a received message and
     * passes it back to chatOpenAI.
     */
    protected void parseChatResponse(String jsonString) {

        Gson gson = new GsonBuilder()
                .create();

        ChatAPIResponse response = gson.fromJson(jsonString, ChatAPIResponse.class);
        String respones = "";
        if (response.choices != null && response.choices.size() > 0) {
            ChatAPIMessageItem textItem = response.choices.get(0);
            respones = textItem.message.content;
            publishResponse(respones);
            // The reply is passed to chatOpenAI only when a choice exists; an empty or missing
            // choices array skips it.
            chatOpenAI.addRespone(respones);
        }

        // Posted after the publish runnable, so the reply row is added before the input is
        // unlocked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableUI(true);
            }
        });


    }


    protected void runSendMessage(String messageString) {

        // Disabled here for both paths; runSendGPTMessage disables it again and may re-enable it
        // early when the daily limit is reached.
        enableUI(false);


        ((TextView) findViewById(R.id.edit_gchat_message)).setText("");

        if(TextUtils.equals(currentModel, GPT_MODEL)) {
            runSendGPTMessage(messageString);
            return;
        }

        // Completion path, taken only when currentModel differs from GPT_MODEL; a new
        // OpenAICompletion is made for each send.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OpenAICompletion openAI = new OpenAICompletion();
                    String responese = openAI.makeAPIRequestCompletion(messageString, currentModel);

                    // parseResponse already re-enables the input, and the finally block does it
                    // again, also when the request throws.
                    parseResponse(responese);
                } finally {
                    // Enable UI elements when background task is finished
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableUI(true);
                        }
                    });
                }
            }
        }).start();
    }

}
