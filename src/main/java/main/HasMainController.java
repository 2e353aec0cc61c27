package main;

import controllers.MainDashboardController;

/**
 * A page whose controller calls back into the dashboard (loader, menu) receives the dashboard
 * controller from MainDashboardController.loadCenter before the page is shown.
 */
public interface HasMainController {

    void setMainController(MainDashboardController controller);
}
