package no.midatix.bikbok.membership.presenter.delegate
