package com.eg.appshell.views.logview;

import com.eg.appshell.views.logview.EGLog;

interface ILogService {
    void log(in EGLog log);

    void showLogView();

    void dismissLogView();
}
