/*
 * Builds IdeasViewModel instances from three providers. create or the constructor stores the
 * providers. Each get call pulls one current value from each provider and passes the values to
 * newInstance, which calls the IdeasViewModel constructor. newInstance can also be called directly
 * with values already in hand, skipping the providers.
 */
package com.lansavio.presentation.ideas;

import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.usecase.todo.TodoActions;
import com.lansavio.domain.usecase.transcription.GetAllSessionsUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdeasViewModel_Factory implements Factory<IdeasViewModel> {
  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<GetAllSessionsUseCase> getAllSessionsUseCaseProvider;

  private final Provider<TodoActions> todoActionsProvider;

  public IdeasViewModel_Factory(Provider<TodoRepository> todoRepositoryProvider,
      Provider<GetAllSessionsUseCase> getAllSessionsUseCaseProvider,
      Provider<TodoActions> todoActionsProvider) {
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.getAllSessionsUseCaseProvider = getAllSessionsUseCaseProvider;
    this.todoActionsProvider = todoActionsProvider;
  }

  @Override
  public IdeasViewModel get() {
    // Java evaluates these arguments left to right, so the repository provider is asked first. If
    // any provider throws, the later ones are not asked and no view model is built. Each
    // successful call returns a new IdeasViewModel.
    return newInstance(todoRepositoryProvider.get(), getAllSessionsUseCaseProvider.get(), todoActionsProvider.get());
  }

  public static IdeasViewModel_Factory create(Provider<TodoRepository> todoRepositoryProvider,
      Provider<GetAllSessionsUseCase> getAllSessionsUseCaseProvider,
      Provider<TodoActions> todoActionsProvider) {
    return new IdeasViewModel_Factory(todoRepositoryProvider, getAllSessionsUseCaseProvider, todoActionsProvider);
  }

  public static IdeasViewModel newInstance(TodoRepository todoRepository,
      GetAllSessionsUseCase getAllSessionsUseCase, TodoActions todoActions) {
    return new IdeasViewModel(todoRepository, getAllSessionsUseCase, todoActions);
  }
}
