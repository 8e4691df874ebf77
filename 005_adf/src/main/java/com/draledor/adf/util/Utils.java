/*
 * Builds a random 14-digit numeric job id. The first digit is drawn from 1–9, so the id never
 * starts with zero, and the next thirteen digits are drawn from 0–9.
 */
package com.draledor.adf.util;

public class Utils {
    public static String getJobId(){
        StringBuffer sb = new StringBuffer();
        //生成一个14位数字
        sb.append((int)(Math.random()*9+1));
        for(int i=0;i<13;i++){
            sb.append((int)(Math.random()*10));
        }
        return sb.toString();
    }

    public static void main(String[] args){
        System.out.println(getJobId());
    }
}
