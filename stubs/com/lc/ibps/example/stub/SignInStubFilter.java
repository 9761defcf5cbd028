/*
 * Stand-in for the sign-in service, which is not rebuilt here. It signs in, through ContextUtil,
 * whoever the X-User-Id header names (full name from X-User-Name), with no password, token or
 * check of any kind; without the header nobody is signed in.
 */
package com.lc.ibps.example.stub;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.web.context.ContextUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class SignInStubFilter extends OncePerRequestFilter {
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		String id = request.getHeader("X-User-Id");
		String fullName = request.getHeader("X-User-Name");
		if (StringUtils.hasText(id)) {
			ContextUtil.setCurrentUser(new User() {
				@Override
				public String getId() {
					return id;
				}

				@Override
				public String getFullName() {
					return fullName;
				}
			});
		}
		chain.doFilter(request, response);
	}
}
