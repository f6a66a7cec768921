/*
 * Manual driver for the HttpReq client: main runs only t2, while t0 and t1 show a plain GET and a
 * GET through a proxy, each printing what the returned HttpRes reports.
 */
package com.github.valtavik.test;

import com.github.valtavik.HttpReq;
import com.github.valtavik.HttpRes;

public class Test0 {
    public static void main(String[] args) {
        // Only t2 runs; t0 and t1 execute only if called from here.
        t2();
    }

    public static void t0() {
        HttpRes response = new HttpReq().get("http://www.baidu.com");
        System.out.println(response.code());
        System.out.println(response.text());
    }


    public static void t1() {
        String result = new HttpReq().proxy("203.0.113.10", 8080)
                .get("http://www.baidu.com").text();
        System.out.println(result);
    }

    public static void t2(){
        // Both headers are chained onto the same HttpReq before get is called.
        HttpRes res2 = new HttpReq().header("Content-Type", "application/json;charset=UTF-8")
                .header("X-Auth-Token","123")
                .get("http://192.168.100.11:8774/v2/56cf34383e71400db23c20815686c612/servers/e0857eda-730f-4a01-b680-e9e92030bd2f");
        System.out.println(res2.code());
        System.out.println(res2.text());
    }

    public static void t3(){
    }

}
