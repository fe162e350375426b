package com.zaltatro.sdk.internal.entity;

parcelable SSOAppInfo;
