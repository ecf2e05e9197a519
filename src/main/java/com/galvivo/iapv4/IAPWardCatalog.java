/*
 * Builds an HTML page as a single string that offers a choice between two markets.
 * getShowPaymentLocalHTMLSource looks up seven strings by resource key through the given Context
 * and hands them to createHTMLSource. createHTMLSource splices them into a fixed template with
 * inline CSS. The template has two stylesheets, one for landscape or wide screens and one for
 * portrait or narrow screens, and each has size bands that rescale the layout. The page reports
 * the user's choice only by navigating to a c2s scheme URL whose result value is lebi or google.
 * Nothing is kept between calls, and each call builds a fresh string.
 */
package com.galvivo.iapv4;

import android.content.Context;

import com.galvivo.ui.Resource;

/***
 * IAP 마켓 선택 화면 HTML
 */
class IAPWardCatalog {
	/**
	 * Produces a complete HTML document with CRLF line endings in one StringBuilder pass, so the
	 * order of the appends is the order of the markup. b1 becomes the heading, and b2 and b3 are
	 * joined into the info paragraph. lebi and google label the two links, and warning fills the
	 * footer notice. Each value is appended as given, and under Java's StringBuilder rules a null
	 * argument shows up on the page as the text null.
	 */
	private static String createHTMLSource(
	    String tittle, String b1, String b2, String b3,
	    String lebi, String google, String warning) {
		// Every size band in the template scales from a 640px reference. Each band sets the root
		// font size to 62.5% times its lower bound over 640 and shrinks the pixel values by about
		// the same ratio. For example, the landscape band for heights 320 to 345 gives 62.5 × 320
		// / 640 = 31.25%, making 1rem 5px, and the top padding drops from 228px to 114px. The ≤319
		// band uses 300 as its base, giving 29.29% and 106px. Heights of 720 and up in landscape,
		// or widths of 640 and up in portrait, match no band and keep the base values.
		StringBuilder builder = new StringBuilder();
		// The head template ends with an open h2 tag, so the next append must supply the heading
		// text and close the tag. The first style block applies in landscape or at an aspect ratio
		// of at least 13:9, and the second in portrait or at most 13:9. At exactly 13:9 both
		// match, and the later portrait rules win wherever they conflict. The base root size of
		// 62.5% makes 1rem 10px at a 16px default, so the h2 at 3.4rem is 34px. Landscape floats
		// both links left at 25% width, while portrait makes them 48% wide and floats only the
		// first and second child.
		builder.append("<html lang=\"en\">\r\n" +
				"<head>\r\n" +
				"<meta charset=\"utf-8\" />\r\n" +
				"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n" +
				"<meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
				"<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n" +
				"@charset \"utf-8\";\r\n" +
				"\r\n" +
				"/* Daldavel HIVE Team. Author : Han Sora 2015-06-12. Edit : Han Sora 2015-06-12 */\r\n" +
				"html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
				"body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://cdn.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
				"#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
				"#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n" +
				"#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
				"#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
				"\r\n" +
				"@media (max-height:319px)\t{\r\n" +
				"html\t{font-size:29.29%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:106px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n" +
				"#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:320px) and (max-height:345px)\t{\r\n" +
				"html\t{font-size:31.25%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:114px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n" +
				"#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:346px) and (max-height:359px)\t{\r\n" +
				"html\t{font-size:33.78%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:123px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n" +
				"#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:360px) and (max-height:374px)\t{\r\n" +
				"html\t{font-size:35.15%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:128px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n" +
				"#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:375px) and (max-height:383px)\t{\r\n" +
				"html\t{font-size:36.62%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:133px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n" +
				"#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:384px) and (max-height:399px)\t{\r\n" +
				"html\t{font-size:37.5%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:136px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n" +
				"#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:400px) and (max-height:479px)\t{\r\n" +
				"html\t{font-size:39.06%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:142px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n" +
				"#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:480px) and (max-height:599px)\t{\r\n" +
				"html\t{font-size:46.87%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:171px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n" +
				"#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-height:600px) and (max-height:719px)\t{\r\n" +
				"html\t{font-size:58.59%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:213px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n" +
				"#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
				"}\r\n" +
				"</style>\r\n" +
				"<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n" +
				"@charset \"utf-8\";\r\n" +
				"\r\n" +
				"/* Daldavel HIVE Team. Author : Han Sora 2015-06-12. Edit : Han Sora 2015-06-12 */\r\n" +
				"html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
				"body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://cdn.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
				"#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
				"#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n" +
				"#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
				"#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
				"#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n" +
				"#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n" +
				"\r\n" +
				"@media (max-width:359px) {\r\n" +
				"html\t{font-size:31.25%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:172px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n" +
				"#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-width:360px) and (max-width:413px)    {\r\n" +
				"html\t{font-size:35.16%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:193px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n" +
				"#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-width:414px) and (max-width:479px)    {\r\n" +
				"html\t{font-size:40.43%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:222px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n" +
				"#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-width:480px) and (max-width:599px)    {\r\n" +
				"html\t{font-size:46.88%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:258px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n" +
				"#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
				"}\r\n" +
				"\r\n" +
				"@media (min-width:600px) and (max-width:639px)    {\r\n" +
				"html\t{font-size:58.59%;}\r\n" +
				"\r\n" +
				"#HIVEselectshop\t{padding:322px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n" +
				"#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
				"#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n" +
				"#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n" +
				"#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n" +
				"#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n" +
				"#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
				"}\r\n" +
				"</style>\r\n" +
				"<title> HIVE </title>\r\n" +
				"</head>\r\n" +
				"\r\n" +
				"<body>\r\n" +
				"<div id=\"HIVEselectshop\">\r\n" +
				"\t<h1>HIVE</h1>\r\n" +
				"\t<h2>");
		// b1 fills the h2 that the head template left open, and the closing tag appended here must
		// stay directly after it.
		builder.append(b1).append("</h2>\r\n");
		// b2 and b3 share one paragraph joined by a single space. If either string carries its own
		// leading or trailing space, the page shows a double space.
		builder.append("\t<p class=\"inform\">").append(b2).append(" ")
							.append(b3).append("</p>\r\n");
		// The select_shop container is meant to hold just the two anchors below. Its :after rule
		// clears their floats, so the block keeps their height and the notice rules are not
		// disturbed by them.
		builder.append("\t<div class=\"select_shop\">\r\n");
		// Tapping this link navigates to the c2s URL with result=lebi. The page has no script, so
		// this query value is the only thing that tells the two choices apart. As the first child,
		// this link floats left in portrait.
		builder.append("\t\t<a href=\"").append("c2s://marketSelectResult?result=lebi").append("\">")
		.append(lebi).append("</a>\r\n");
		// As the second anchor, this link is the nth-child(2) that floats right in portrait. A
		// third anchor added here would get no portrait float rule. Swapping the two appends swaps
		// the sides, and each result value still stays with its own label.
		builder.append("\t\t<a href=\"").append("c2s://marketSelectResult?result=google").append("\">")
		.append(google).append("</a>\r\n");
		
		// Closes the link row before the notice. The notice is absolutely positioned at the bottom
		// of the full-height container, so it does not flow after the links.
		builder.append("\t</div>\r\n");
		
		// warning becomes the footer text. In the base styles the CSS gives it a minimum height of
		// 60px and pins it to the bottom edge with a darker background.
		builder.append("\t<p class=\"notice\">").append(warning).append("</p>\r\n");
		
		// Closes the container div opened in the head template, then body and html, which matches
		// every element the template opened.
		builder.append("</div>\r\n" +
				"</body>\r\n" +
				"</html>");
		// Each call returns a newly built string and nothing is cached, so different lookup
		// results show on the next call.
		return builder.toString();
	}
	
	/**
	 * Callers in this package or in subclasses use this to get the finished page. It resolves
	 * seven strings through Resource.INSTANCE by key name for the given Context at call time and
	 * then delegates all markup work to createHTMLSource.
	 */
	protected static String getShowPaymentLocalHTMLSource(Context context) {
		String tittle = Resource.INSTANCE.getString(context, "hive_iap_market_selection_title");
		String b1 = Resource.INSTANCE.getString(context, "hive_iap_market_selection_body_line1");
		String b2 = Resource.INSTANCE.getString(context, "hive_iap_market_selection_body_line2");
		String b3 = Resource.INSTANCE.getString(context, "hive_iap_market_selection_body_line3");
		// The lebi and googleplay keys supply only the visible link labels. The result values in
		// the link URLs are fixed inside createHTMLSource and do not follow these strings.
		String lebi = Resource.INSTANCE.getString(context, "hive_iap_market_selection_lebi");
		String google = Resource.INSTANCE.getString(context, "hive_iap_market_selection_googleplay");
		// The warning key supplies the text of the footer notice shown at the bottom of the page.
		String warning = Resource.INSTANCE.getString(context, "hive_iap_market_selection_warning_msg");
		// Argument order must match the parameter order of createHTMLSource exactly. All seven are
		// Strings, so the compiler cannot catch a swap, which would silently move text to the
		// wrong element.
		return createHTMLSource(tittle, b1, b2, b3, lebi, google, warning);
	}
}
