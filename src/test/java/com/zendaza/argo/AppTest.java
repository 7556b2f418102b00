package com.zendaza.argo;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.standin.ApiServer;

import org.junit.After;
import org.junit.Before;

/** Base of the app's tests: the stand-in servers run for each test, and the user is signed out after it, with the database emptied. */
public abstract class AppTest {
  protected ApiServer api;

  @Before
  public void startServers() throws Exception {
    api = AppDriver.startServers();
  }

  @After
  public void stopServers() {
    api.stop();
    ArgoConstants.getArgoStateMgr().setLogout();
    DBHelper.getInstance().dropAllTable();
  }
}
