package com.zaltatro.sdk.api.entity;

parcelable AppInfo;
