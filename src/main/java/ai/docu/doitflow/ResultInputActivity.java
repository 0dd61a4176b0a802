/*
 * Looks up the delegated task named by the "task_id" extra. If the workspace session is connected
 * and that task's remote result is a finished, non-blank draft, it opens VoiceActivity in input
 * mode, prefilled with the draft text and carrying the task's target token. Otherwise it shows a
 * long toast. The activity always finishes without any UI of its own.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONObject;

/** Opens voice input prefilled with the finished draft result of a delegated task. */
public final class ResultInputActivity extends Activity {
  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    try {
      if (!CloudSession.connected(this)) throw new IllegalStateException();
      String taskId = getIntent().getStringExtra("task_id");
      JSONObject item = null;
      for (JSONObject candidate : DelegationSync.tasks(this)) {
        if (candidate.optString("id").equals(taskId)) { item = candidate; break; }
      }
      JSONObject result = item == null ? null : item.optJSONObject("remote_result");
      // Each rejection throws, so one catch shows the same toast. A task or result that is
      // missing, a status other than "done", a kind other than "draft", or whitespace-only text
      // all end there.
      if (result == null || !"done".equals(item.optString("remote_status"))
          || !"draft".equals(result.optString("kind")) || result.optString("text").trim().isEmpty()) {
        throw new IllegalStateException();
      }
      startActivity(new Intent(this, VoiceActivity.class).putExtra("mode", "input")
          .putExtra("prefill", result.optString("text")).putExtra("target_token", item.optString("target_token")));
    } catch (Exception ignore) {
      Toast.makeText(this, "请先连接对应工作台，再查看这条回复", Toast.LENGTH_LONG).show();
    } finally { finish(); }
  }
}
