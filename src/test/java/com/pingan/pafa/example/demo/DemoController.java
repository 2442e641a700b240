/*
 * Spring MVC controller that answers /demo/hello with "Hello " plus the required name parameter as
 * the raw body; a request without name fails binding.
 */
package com.pingan.pafa.example.demo;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The example's web controller, served by the demo SAR.
 */
@Controller
public class DemoController {

	@RequestMapping("/demo/hello")
	@ResponseBody
	public String hello(@RequestParam("name") String name) {
		return "Hello " + name;
	}
}
