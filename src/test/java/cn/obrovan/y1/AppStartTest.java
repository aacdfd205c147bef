package cn.obrovan.y1;

import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
 @Test public void firstSetupLeadsToDashboard() {
  Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
  assertTrue(screen.texts().contains("初次设置"));
  screen.tap("进入首页");
  List<String> texts = screen.texts();
  assertTrue(texts.toString(), texts.contains("简书 Y1") && texts.containsAll(List.of("常用", "内容", "设备", "更多")));
 }
}
