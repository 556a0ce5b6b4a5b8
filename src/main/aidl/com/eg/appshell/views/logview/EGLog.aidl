package com.eg.appshell.views.logview;

parcelable EGLog;
