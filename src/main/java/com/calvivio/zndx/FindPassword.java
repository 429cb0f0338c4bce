/*
 * Asks the user the stored security question and hands a result back to the activity that started
 * it. Each exit path sets RESULT_OK, and the "isok" extra tells the cases apart. A correct answer
 * returns the stored private password, the no button returns "ohno", and the back key returns
 * "ohshit".
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MyDbFactory;

public class FindPassword extends Activity implements View.OnClickListener{
   private Button yes,no;
   private EditText myanswer;
   private TextView question;
   boolean isisok=false;
   protected void onCreate(Bundle savedInstanceState){
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.findpassword);
	   question = (TextView)findViewById(R.id.findword);
	   myanswer = (EditText)findViewById(R.id.myanswer);
	   
	   yes = (Button)findViewById(R.id.yes);			
	   no = (Button)findViewById(R.id.no);
	   yes.setOnClickListener(this);
	   no.setOnClickListener(this);
	   question.setTextSize(20);
	   // The question text shown comes from getFindQuestion, and the answer is checked against
	   // getFindPassword.
	   question.setText(MyDbFactory.getDBAdapter(this).getFindQuestion());
   }
   public void onClick(View view){
	if(view.getId() == R.id.yes)
	{
		String answer = myanswer.getText().toString();
		// The answer must match the stored text exactly, as String.equals is case-sensitive.
		if(MyDbFactory.getDBAdapter(this).getFindPassword().equals(answer))
		{
			String privatePassword = MyDbFactory.getDBAdapter(this).getPrivatePassword();
			Intent mIntent = new Intent();
            mIntent.putExtra("isok", privatePassword);
            setResult(RESULT_OK, mIntent);
            finish();
		}else{
			// A wrong answer keeps the activity open so the user can try again.
			Toast.makeText(this, "您的问题回答错误！",Toast.LENGTH_LONG).show();
		}
	}else if(view.getId() == R.id.no){
		Intent mIntent = new Intent();
        mIntent.putExtra("isok", "ohno");
        setResult(RESULT_OK, mIntent);
        finish();
	}
   }
              
   public boolean onKeyDown(int keycode,KeyEvent event)
   { 
      switch(keycode){
      case KeyEvent.KEYCODE_BACK:
    	  // Checking for a repeat count of 0 means that holding the back key sets the result only
    	  // once.
    	  if(event.getRepeatCount()==0)
    	  {
    		  Intent mIntent = new Intent();
              mIntent.putExtra("isok", "ohshit");
              setResult(RESULT_OK, mIntent);
              finish();
    	  }
    	  break; 

      }
      
      // Every key, including back, is still passed to the superclass after this handling.
      return super.onKeyDown(keycode,event);
   }
}
