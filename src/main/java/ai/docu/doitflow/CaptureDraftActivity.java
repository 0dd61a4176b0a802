/*
 * Collects a question plus material for one request into a single JSON draft and hands it to
 * CaptureStore.openChat, either for immediate analysis or as a chat draft. The material can be
 * incoming text, pasted clipboard text and at most two chosen images. onCreate builds the screen,
 * seeds the draft from intent extras, then opens the picker or loads URIs sent with the intent.
 * Images are read on a background executor and accepted on the UI thread only if the load epoch
 * and account owner still match. Every change to the draft is followed by renderSources, which
 * rebuilds the source list from the draft.
 */
package ai.docu.doitflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptureDraftActivity extends Activity {
    /**
     * A single thread runs image reads one after another; onDestroy shuts it down.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * The draft holds owner, text, context and images, and it is the only object passed on by
     * send.
     */
    private JSONObject draft=new JSONObject(); private EditText question; private LinearLayout sources; private TextView status;
    /**
     * loading stays true from the start of a load until its UI callback accepts it, and it blocks
     * pick and submit meanwhile. epoch is raised by every load and by onDestroy, so an older
     * callback's id no longer equals it and that callback is ignored.
     */
    private boolean loading; private long epoch; private String boundOwner; private boolean confirmed;
    /**
     * A null image array becomes "[]" so the context extra always parses. FLAG_ACTIVITY_NEW_TASK
     * is required when starting an activity from a context that is not an Activity.
     */
    public static void open(Context context,String text,JSONArray images){Intent i=new Intent(context,CaptureDraftActivity.class).putExtra("text",text).putExtra("context",images==null?"[]":images.toString());if(!(context instanceof Activity))i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);context.startActivity(i);} 
    public static void choosePhotos(Activity activity){activity.startActivity(new Intent(activity,CaptureDraftActivity.class).putExtra("choose_photos",true));}
    @SuppressLint("SetTextI18n") @Override public void onCreate(Bundle b){super.onCreate(b);
        // Without an expected_owner extra the current owner is used, so the check below passes. A
        // caller that pins an owner closes this screen when the account has since changed, so
        // nothing is shown to the other account.
        boundOwner=getIntent().getStringExtra("expected_owner"); if(boundOwner==null)boundOwner=CaptureStore.owner(this);
        if(!boundOwner.equals(CaptureStore.owner(this))){Toast.makeText(this,"账号已变化，原资料未显示到其他账号",Toast.LENGTH_LONG).show();finish();return;}
        // FLAG_SECURE keeps the window out of screenshots and recent-app previews while material
        // is on screen.
        Ui.window(this);getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); LinearLayout root=Ui.column(this); root.setBackground(Ui.atmosphere(this)); Ui.insets(root);
        LinearLayout top=Ui.row(this); top.setPadding(dp(18),dp(10),dp(18),dp(8)); top.addView(Ui.iconButton(this,"close","关闭",this::finish)); Ui.weighted(top,Ui.heading(this,"交给 Doit",18),12); root.addView(top);
        ScrollView scroll=new ScrollView(this); LinearLayout content=Ui.column(this); content.setPadding(dp(24),dp(20),dp(24),dp(28)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        Ui.add(content,Ui.editorial(this,"看到的，随手交给我。",28),0); Ui.add(content,Ui.text(this,"文字、截图、分享链接都可以。问题可直接修改，也可以用默认总结，不必再说一遍。",13,Ui.MUTED),14);
        question=new EditText(this); question.setTextColor(Ui.INK); question.setTextSize(16); question.setMinLines(3); question.setHint("想让 Doit 做什么？不填则总结资料"); Ui.add(content,question,22);
        sources=Ui.column(this); Ui.add(content,sources,18); status=Ui.text(this,"",12,Ui.MUTED); Ui.add(content,status,12);
        Ui.add(content,Ui.button(this,"选择截图 / 图片",false,this::pick),12); Ui.add(content,Ui.button(this,"粘贴文字或链接",false,this::paste),12);
        Ui.add(content,Ui.button(this,"交给 Doit 分析 →",true,()->submit(true)),22); Ui.add(content,Ui.button(this,"先放入对话草稿",false,()->submit(false)),12);
        Ui.add(content,Ui.text(this,"只发送这次明确选择的资料。图片交由云端识别，再结合原文回答；一次图文分析按同一次聊天核算。不会读取整台手机或自动截图。",11,Ui.MUTED),16);
        // If the context extra fails to parse, the draft may lack context and images. Later code
        // reads both with optJSONArray and null checks, so that case counts as empty. A recreated
        // screen takes back the draft it saved, with its chosen images and pasted text, and the
        // question as it was typed.
        setContentView(root); String saved=b==null?null:b.getString("draft"); try{if(saved!=null)draft=new JSONObject(saved);else draft.put("owner",boundOwner).put("text",getIntent().getStringExtra("text")==null?"":getIntent().getStringExtra("text")).put("context",new JSONArray(getIntent().getStringExtra("context")==null?"[]":getIntent().getStringExtra("context"))).put("images",new JSONArray());question.setText(saved!=null?b.getString("question",""):draft.optString("text"));}catch(Exception e){status.setText("来源未能读取，可直接输入文字。");}
        // choose_photos opens the picker right away and skips URIs in the intent; both happen only
        // on the first start, not on a recreation.
        if(saved==null){if(getIntent().getBooleanExtra("choose_photos",false))pick(); else receive(getIntent());} renderSources();}
    private int dp(int value){return Ui.dp(this,value);}
    @Override protected void onSaveInstanceState(Bundle b){super.onSaveInstanceState(b);b.putString("draft",draft.toString());b.putString("question",question.getText().toString());}
    /**
     * A missing or empty list leaves the draft unchanged.
     */
    private void receive(Intent i){ArrayList<Uri> uris=i.getParcelableArrayListExtra("selected_uris");if(uris!=null&&!uris.isEmpty())load(uris);}
    /**
     * Request code 702 is the one onActivityResult matches. A picker that cannot start only sets a
     * status message.
     */
    private void pick(){if(loading)return;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);try{startActivityForResult(i,702);}catch(Exception e){status.setText("系统图片选择暂时不可用，请在相册中分享给 Doit。");}}
    /**
     * Multiple picks arrive through ClipData and a single pick through getData. All URIs go to
     * load, which rejects more than two: with three chosen, a message is shown and none are read.
     */
    @Override @SuppressWarnings("deprecation") protected void onActivityResult(int r,int result,Intent data){super.onActivityResult(r,result,data);if(r==702&&result==RESULT_OK&&data!=null){ArrayList<Uri>u=new ArrayList<>();if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)u.add(data.getClipData().getItemAt(i).getUri());else if(data.getData()!=null)u.add(data.getData());load(u);}}
    // Results of a superseded load, a finished activity or a changed account are dropped.
    private void load(final ArrayList<Uri> uris){if(uris.isEmpty())return;if(uris.size()>CaptureStore.MAX_IMAGES){status.setText("一次最多两张图片，请重新选择或分开发送。");return;}loading=true;status.setText("正在读取你选中的图片…");final long id=++epoch;final String owner=CaptureStore.owner(this);io.execute(()->{JSONArray images=new JSONArray();String failure="";try{for(int i=0;i<uris.size();i++){JSONObject image=CaptureStore.fromUri(this,uris.get(i),"本次选择的图片 "+(i+1));if(i==1)image=CaptureStore.fitSecond(images.getJSONObject(0),image);images.put(image);}}catch(Exception e){failure=e.getMessage()==null?"图片读取失败，请重新选择":e.getMessage();}final String output=failure;runOnUiThread(()->{if(isFinishing()||isDestroyed()||id!=epoch)return;loading=false;if(!owner.equals(CaptureStore.owner(this))){status.setText("账号发生变化，图片没有自动发送。");return;}if(!output.isEmpty()){status.setText(output);return;}try{draft.put("images",images);status.setText("已选好图片，点分析即可，不必补链接。");renderSources();}catch(Exception ignored){}});});}
    /**
     * Only the first clip item's text is used. Text over 48000 characters is refused, and so is a
     * new entry once context already has 20. Each pasted entry gets a random "shared:" source_id,
     * so pasting the same text twice adds two entries.
     */
    private void paste(){ClipboardManager cm=getSystemService(ClipboardManager.class);ClipData clip=cm.getPrimaryClip();if(clip==null||clip.getItemCount()==0){status.setText("剪贴板没有文字。");return;}CharSequence text=clip.getItemAt(0).getText();if(text==null){status.setText("请粘贴纯文字或链接，图片用选择截图。");return;}String value=text.toString();if(value.length()>48000){status.setText("文字较长，请分段分享（单次48000字）。");return;}try{JSONArray c=draft.optJSONArray("context");if(c==null)c=new JSONArray();if(c.length()>=20){status.setText("来源较多，请分开发送。");return;}c.put(new JSONObject().put("source_id","shared:"+UUID.randomUUID()).put("type","shared_text").put("label","本次主动粘贴的原文").put("text",value));draft.put("context",c);renderSources();}catch(Exception e){status.setText("文字暂时未保存，请再试。");}}
    /**
     * A remove button deletes index fi from the draft's own images array and then rebuilds the
     * list. The rebuild keeps each captured index in step with the array after a removal. Text
     * entries preview at most their first 240 characters.
     */
    @SuppressLint("SetTextI18n") private void renderSources(){if(sources==null)return;sources.removeAllViews();JSONArray images=draft.optJSONArray("images"),c=draft.optJSONArray("context");if((images==null||images.length()==0)&&(c==null||c.length()==0)){Ui.add(sources,Ui.text(this,"可以直接提问，也可以选择截图或粘贴资料。",13,Ui.MUTED),0);return;}if(images!=null)for(int i=0;i<images.length();i++){JSONObject x=images.optJSONObject(i);LinearLayout card=Ui.card(this);Ui.add(card,Ui.heading(this,x.optString("label","图片"),15),0);Ui.add(card,Ui.text(this,"所选图片将被识别为这次回答的实际来源",11,Ui.MUTED),7);int fi=i;Ui.add(card,Ui.button(this,"移除图片",false,()->{images.remove(fi);renderSources();}),8);Ui.add(sources,card,10);}if(c!=null)for(int i=0;i<c.length();i++){JSONObject x=c.optJSONObject(i);if(x!=null)Ui.add(sources,Ui.text(this,x.optString("label","分享原文")+"\n"+x.optString("text").substring(0,Math.min(240,x.optString("text").length())),13,Ui.INK),12);}}
    /**
     * With no question but some material, a default summary prompt is used. The draft is updated
     * before the consent check, so "先保留" keeps it on screen unsent. Only auto submission needs the
     * stored consent, and agreeing stores it and sends in one step.
     */
    @SuppressLint("SetTextI18n") private void submit(boolean auto){if(loading){status.setText("图片正在读取，请稍候。");return;}try{String ask=question.getText().toString().trim();JSONArray images=draft.optJSONArray("images"),c=draft.optJSONArray("context");if(ask.isEmpty()&&(images==null||images.length()==0)&&(c==null||c.length()==0)){status.setText("说出你的问题，或选择一份资料即可。");return;}if(ask.isEmpty())ask="请根据这次分享的实际资料，概括主要内容和值得关注的要点；看不到的内容请明确说明，不要猜测。";draft.put("text",ask).put("auto_send",auto).put("explicitConfirmed",true);if(auto&&!Prefs.get(this).getBoolean("capture_upload_consent_v1",false)){new AlertDialog.Builder(this).setTitle("把这次资料交给 Doit？").setMessage("你选择的图片或文字会随这次问题发到 Doit 云端；图片先识别再回答，并按同一次聊天核算。只处理本次主动选择的资料，不会开启持续采集。以后点击“交给Doit分析”表示发送当次所选内容；仍可先放入草稿。").setNegativeButton("先保留",null).setPositiveButton("同意并分析",(d,w)->{Prefs.get(this).edit().putBoolean("capture_upload_consent_v1",true).apply();send();}).show();return;}send();}catch(Exception e){status.setText(e.getMessage()==null?"草稿尚未保存，请重试":e.getMessage());}}
    /**
     * The owner is reset to boundOwner before handoff. The screen finishes only if openChat does
     * not throw; otherwise it stays open with the error text.
     */
    private void send(){try{draft.put("owner",boundOwner);CaptureStore.openChat(this,draft);finish();}catch(Exception e){status.setText(e.getMessage()==null?"草稿尚未保存":e.getMessage());}}
    /**
     * Raising epoch makes a pending load callback return early. shutdown refuses new reads but
     * lets a running one finish.
     */
    @Override protected void onDestroy(){epoch++;io.shutdown();super.onDestroy();}
}
