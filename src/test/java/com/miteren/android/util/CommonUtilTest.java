package com.miteren.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.miteren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void serverAnswersAreRead() {
        Context context = RuntimeEnvironment.getApplication();
        String noAnswer = context.getString(R.string.INF0003);

        assertEquals("7", CommonUtil.getResultTag("<result>0000</result><job_id>7</job_id>", "job_id"));
        assertEquals("", CommonUtil.getResultTag("<result>0000</result>", "job_id"));

        assertEquals("", CommonUtil.fetchResultMsg(context, "<result>0000</result><comment>ok</comment>"));
        assertEquals("Unknown printer.",
                CommonUtil.fetchResultMsg(context, "<result>1001</result><comment>Unknown printer.</comment>"));
        assertEquals(noAnswer, CommonUtil.fetchResultMsg(context, "<result>1001</result>"));
        assertEquals(noAnswer, CommonUtil.fetchResultMsg(context, null));
        assertEquals(noAnswer, CommonUtil.fetchResultMsg(context, " "));
    }

    @Test
    public void namesAndAddressesAreConverted() {
        String name = "/sdcard/打印 résumé.txt";
        assertEquals(name, CommonUtil.decodeBase64(CommonUtil.encodeBase64(name).replaceAll("\\n", "")));
        assertEquals("打印 résumé.txt", CommonUtil.fetchFileNameFromPath(name));
        assertEquals("192.168.1.", CommonUtil.fetchIPAddressHeader("/192.168.1.5"));
    }
}
